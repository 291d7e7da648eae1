// Stand-in for the shrunk analytics event builder (Play services are not served): builds the hit
// as a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class g {
    private final Map<String, String> hit = new HashMap<String, String>();

    /** Sets the category. */
    public g a(String category) {
        hit.put("category", category);
        return this;
    }

    /** Sets the action. */
    public g b(String action) {
        hit.put("action", action);
        return this;
    }

    public Map<String, String> a() {
        return hit;
    }
}
