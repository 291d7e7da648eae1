// Stand-in for the shrunk OkHttp request body class: hands on to com.squareup.okhttp.RequestBody.
package com.b.a;

import com.squareup.okhttp.RequestBody;

import java.io.File;

public class ab {
    final RequestBody body;

    ab(RequestBody body) {
        this.body = body;
    }

    /** A body that streams the file, as RequestBody.create does. */
    public static ab a(u type, File file) {
        return new ab(RequestBody.create(type.type, file));
    }
}
