// Stand-in for the shrunk support-library activity helper: hands on to the served ActivityCompat.
package android.support.v4.app;

import android.app.Activity;

public class a_2 {
    /** Requests the permissions; the answer comes to onRequestPermissionsResult. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /** Whether a rationale should be shown before asking for the permission. */
    public static boolean a(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
