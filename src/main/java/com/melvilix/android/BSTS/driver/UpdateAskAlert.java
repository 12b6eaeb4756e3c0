/*
 * Shows a non-cancelable update prompt with a title, message, launcher icon and a single Done
 * button. Tapping Done calls the UpdateAskAlertListener held in the listener field. The dialog is
 * built in show, and created and displayed by a Runnable posted with runOnUiThread.
 */
package com.melvilix.android.BSTS.driver;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

public class UpdateAskAlert {
    private UpdateAskAlertListener listener;

    public void show(final Activity activity, Resources resources) {
        final Context appContext = activity.getApplicationContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog cannot be cancelled, so Back and outside taps do not close it. Done is the
        // only exit, and the only path to the listener.
        builder.setCancelable(false);
        builder.setTitle(resources.getString(R.string.update_title));
        builder.setMessage(resources.getString(R.string.update_msg));
        // The icon is loaded through the application context taken from the activity.
        builder.setIcon(ContextCompat.getDrawable(appContext, R.mipmap.ic_launcher_round));
        builder.setPositiveButton(resources.getString(R.string.done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Called on every Done tap, with the listener set by the constructor or
                // setListener.
                listener.onDoneUpdateAskAlert();
            }
        });

        // Creation and display are posted to the UI thread, so show may be called from a worker
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog popup = builder.create();
                if (popup != null) {
                    popup.show();
                }
            }
        });
    }

    /**
     * Replaces the listener that later Done taps will reach.
     */
    public void setListener(UpdateAskAlertListener listener) {
        this.listener = listener;
    }

    public UpdateAskAlert(UpdateAskAlertListener listener) {
        setListener(listener);
    }

    public interface UpdateAskAlertListener {
        void onDoneUpdateAskAlert();
    }
}
