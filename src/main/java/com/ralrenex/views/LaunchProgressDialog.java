/*
 * Shows a progress dialog with a fixed style and layout that the user cannot cancel.
 */
package com.ralrenex.views;

import android.app.Dialog;
import android.content.Context;

import com.ralrenex.R;

public class LaunchProgressDialog extends Dialog {

    public LaunchProgressDialog(Context context) {
        super(context, R.style.ProgressDialog);
        this.setContentView(R.layout.dialog_progress);
        this.setCancelable(false);
    }

}
