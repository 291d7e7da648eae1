// Stand-in for the shrunk support-library activity with an action bar (appcompat is not served):
// a platform Activity whose g() gives its action bar.
package android.support.v7.a;

import android.app.Activity;

public class l extends Activity {
    /** The action bar of this activity's window. */
    public a g() {
        return new a(getActionBar());
    }
}
