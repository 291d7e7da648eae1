// Stand-in for the shrunk support-library action bar: hands on to the platform ActionBar.
package android.support.v7.a;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;

public class a {
    private final ActionBar bar;

    a(ActionBar bar) {
        this.bar = bar;
    }

    /** Sets the bar's background. */
    public void a(Drawable background) {
        bar.setBackgroundDrawable(background);
    }
}
