/*
 * Small replacement for a toast helper of a library that no package registry serves; written from
 * the app's calls.
 */
package com.androidplus.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastManager {
    private final Context context;

    private ToastManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ToastManager getInstance(Context context) {
        return new ToastManager(context);
    }

    public void makeToast(String text, boolean longTime) {
        makeToast(text, longTime, false);
    }

    /**
     * @param center shows the toast in the middle of the screen rather than at its foot
     */
    public void makeToast(String text, boolean longTime, boolean center) {
        Toast toast = Toast.makeText(context, text, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        if (center) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }
}
