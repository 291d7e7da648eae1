// Stand-in for the shrunk OkHttp response class: hands on to com.squareup.okhttp.Response.
package com.b.a;

import com.squareup.okhttp.Response;

public class ac {
    private final Response response;

    ac(Response response) {
        this.response = response;
    }

    /** The HTTP status code. */
    public int c() {
        return response.code();
    }

    /** The response body. */
    public ad f() {
        return new ad(response.body());
    }
}
