/*
 * Window setup helpers. setNoTitleBar must run before the activity sets its content view, since
 * requestWindowFeature fails after that.
 */
package com.gm.wzsgdcz.sdk.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class CommonUtil {

    public static void setNoTitleBar(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static void setFullScreen(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
