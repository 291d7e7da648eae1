// Stand-in for the shrunk OkHttp client class that ImageUploadTask names: hands on to
// com.squareup.okhttp.OkHttpClient.
package com.b.a;

import com.squareup.okhttp.OkHttpClient;

public class x {
    private final OkHttpClient client = new OkHttpClient();

    /** A call for the request, as newCall does. */
    public e a(z request) {
        return new e(client.newCall(request.request));
    }
}
