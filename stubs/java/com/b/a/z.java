// Stand-in for the shrunk OkHttp request class: holds a com.squareup.okhttp.Request.
package com.b.a;

import com.squareup.okhttp.Request;

public class z {
    final Request request;

    z(Request request) {
        this.request = request;
    }
}
