// Stand-in for the shrunk OkHttp response body class: hands on to com.squareup.okhttp.ResponseBody.
package com.b.a;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

public class ad {
    private final ResponseBody body;

    ad(ResponseBody body) {
        this.body = body;
    }

    /** The whole body as a string. */
    public String e() throws IOException {
        return body.string();
    }
}
