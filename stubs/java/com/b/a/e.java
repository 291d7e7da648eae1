// Stand-in for the shrunk OkHttp call class: hands on to com.squareup.okhttp.Call.
package com.b.a;

import com.squareup.okhttp.Call;

import java.io.IOException;

public class e {
    private final Call call;

    e(Call call) {
        this.call = call;
    }

    /** Runs the call on this thread, as execute does. */
    public ac a() throws IOException {
        return new ac(call.execute());
    }
}
