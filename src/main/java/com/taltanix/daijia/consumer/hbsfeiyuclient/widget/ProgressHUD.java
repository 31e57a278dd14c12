/*
 * A titleless dialog showing one message in the progress_hud layout; the static show builds,
 * configures and displays it in one call and returns it so the caller can hide it later.
 */
package com.taltanix.daijia.consumer.hbsfeiyuclient.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.taltanix.daijia.consumer.hbsfeiyuclient.R;

//a spinner with a message
public class ProgressHUD extends Dialog {

    public ProgressHUD(Context context) {
        super(context);
    }

    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate, boolean cancelable,
                                   OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context);
        // The window feature has to be requested before setContentView adds content, or the
        // platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progress_hud);
        ((TextView) dialog.findViewById(R.id.message)).setText(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
