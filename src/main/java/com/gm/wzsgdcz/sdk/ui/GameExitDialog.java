/*
 * Builds the dialog text and both button labels from string resources; the positive button
 * finishes the activity passed in.
 */
package com.gm.wzsgdcz.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.gm.wzsgdcz.R;

/** The back key's exit confirmation: confirming finishes the activity, cancelling closes the dialog. */
public class GameExitDialog extends AlertDialog {

    public GameExitDialog(final Activity activity) {
        super(activity);
        setMessage(activity.getString(R.string.gm_exit_message));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.gm_exit_confirm), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        // A null listener still closes the dialog when tapped, since AlertDialog buttons dismiss
        // it by default.
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.gm_exit_cancel), (OnClickListener) null);
    }
}
