/*
 * Wraps a Context so it can ask the system connectivity service whether the active network is
 * connected. It can also show a one-button alert on whatever Context is passed in.
 */
package com.valdato.grow.self.Model;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {
    private Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }

    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means there is no active network, and it counts as offline rather than
        // failing.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Shows the title and message with an OK button that closes the dialog. The status is not
     * shown.
     */
    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        // The dialog is built on the context passed in here, not on the stored one.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
