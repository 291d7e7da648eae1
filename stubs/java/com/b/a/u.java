// Stand-in for the shrunk OkHttp media type class: hands on to com.squareup.okhttp.MediaType.
package com.b.a;

import com.squareup.okhttp.MediaType;

public class u {
    final MediaType type;

    u(MediaType type) {
        this.type = type;
    }

    /** Parses a type such as "image/jpg", as MediaType.parse does. */
    public static u a(String type) {
        return new u(MediaType.parse(type));
    }
}
