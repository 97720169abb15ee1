/*
 * Builds a fresh About dialog on each call, titled About with the app name as its text.
 */
package com.gartefen.Kiyosaki;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** Builds the About dialog (dialog id 0) that every screen shows from its About menu item. */
public class DialogFactory {

    /**
     * A null button listener leaves OK just closing the dialog.
     */
    public static Dialog createDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.about)
                .setMessage(R.string.app_name)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
