// Stand-in for the shrunk support-library alert dialog builder: hands on to the platform
// AlertDialog.Builder.
package android.support.v7.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class k {
    private final AlertDialog.Builder builder;

    public k(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    /** Sets the title. */
    public k a(CharSequence title) {
        builder.setTitle(title);
        return this;
    }

    /** Sets the list items and their click listener. */
    public k a(CharSequence[] items, DialogInterface.OnClickListener listener) {
        builder.setItems(items, listener);
        return this;
    }

    /** Creates and shows the dialog. */
    public AlertDialog c() {
        return builder.show();
    }
}
