// Stand-in for the shrunk OkHttp request builder: hands on to com.squareup.okhttp.Request.Builder.
package com.b.a;

import com.squareup.okhttp.Request;

public class aa {
    private final Request.Builder builder = new Request.Builder();

    /** Adds a header. */
    public aa a(String name, String value) {
        builder.header(name, value);
        return this;
    }

    /** Sets the url. */
    public aa a(String url) {
        builder.url(url);
        return this;
    }

    /** Makes it a POST of the body. */
    public aa a(ab body) {
        builder.post(body.body);
        return this;
    }

    public z a() {
        return new z(builder.build());
    }
}
