package com.gm.wzsgdcz.sdk;

import android.app.Activity;

import com.gm.wzsgdcz.R;
import com.gm.wzsgdcz.sdk.base.Config;
import com.gm.wzsgdcz.sdk.model.Game;

public class GMSDK {

    private static Activity mActivity;

    /**
     * Keeps the running game activity and puts the game's data from the settings in res/values into Config.
     */
    public static void init(Activity activity) {
        mActivity = activity;
        Config.getInstance().setmGame(new Game(activity.getString(R.string.down_url), activity.getString(R.string.play_link)));
    }

    public static Activity getActivity() {
        return mActivity;
    }
}
