// Stand-in for the shrunk OkHttp multipart builder: hands on to com.squareup.okhttp.MultipartBuilder.
package com.b.a;

import com.squareup.okhttp.MultipartBuilder;

public class v {
    /** multipart/form-data. */
    public static final u e = new u(MultipartBuilder.FORM);

    private final MultipartBuilder builder = new MultipartBuilder();

    public v a(u type) {
        builder.type(type.type);
        return this;
    }

    public v a(String name, String value) {
        builder.addFormDataPart(name, value);
        return this;
    }

    public v a(String name, String fileName, ab body) {
        builder.addFormDataPart(name, fileName, body.body);
        return this;
    }

    public ab a() {
        return new ab(builder.build());
    }
}
