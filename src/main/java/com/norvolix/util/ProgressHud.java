/*
 * Shows a centered progress dialog, with no dimming behind it, carrying one of two circular
 * spinners. show builds, configures and displays the dialog in one call, then returns it so the
 * caller can dismiss it. The chosen style is kept on the instance and applied in
 * onWindowFocusChanged, which reveals the matching spinner.
 */
package com.norvolix.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.obnomex.norvolix.R;

public class ProgressHud extends Dialog {
    boolean useBlueStyle = false;

    public ProgressHud (Context context, int theme) {
        super (context, theme);
    }

    public static ProgressHud
    show (Context context, boolean useBlueStyle, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressHud dialog = new ProgressHud (context, R.style.ProgressHUD);
        dialog.useBlueStyle = useBlueStyle;
        dialog.setTitle ("");
        dialog.setContentView (R.layout.progress_hud);
        dialog.setCancelable (cancelable);
        dialog.setOnCancelListener (cancelListener);
        // The back button cancels only when cancelable is true; touches outside the dialog never
        // cancel it.
        dialog.setCanceledOnTouchOutside (false);
        dialog.getWindow ().getAttributes ().gravity = Gravity.CENTER;
        WindowManager.LayoutParams lp = dialog.getWindow ().getAttributes ();
        // A dim amount of zero leaves the screen behind the dialog fully visible.
        lp.dimAmount = 0.0f;
        dialog.getWindow ().setAttributes (lp);
        dialog.show ();
        return dialog;
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        // Runs on every focus change, whether focus is gained or lost. It only ever makes one
        // spinner visible, and the other keeps its layout visibility.
        if (useBlueStyle) {
            ProgressBarCircularIndeterminate pbcblue = (ProgressBarCircularIndeterminate) findViewById (R.id.progressBarCircularIndeterminateBlue);
            pbcblue.setVisibility (View.VISIBLE);
        }
        else {
            ProgressBarCircularIndeterminate pbcred = (ProgressBarCircularIndeterminate) findViewById (R.id.progressBarCircularIndeterminateRed);
            pbcred.setVisibility (View.VISIBLE);
        }
    }
}
