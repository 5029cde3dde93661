package com.gm.wzsgdcz;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.GmServer;
import standin.PlayStore;

/**
 * The start: Robolectric plays the host's part (the log on standard output, GL ES 2.0, Play's billing service
 * bound, the GM server on the setting's port) and launches the game activity. The tests reuse host().
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    static PlayStore playStore;
    static GmServer server;

    static void host() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        playStore = new PlayStore(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "standin.PlayStore"), playStore);
        server = new GmServer(Uri.parse(app.getString(R.string.gm_base_url)).getPort());
        server.start();
    }

    static OverSeaGameActivity launch() {
        return Robolectric.buildActivity(OverSeaGameActivity.class).setup().get();
    }

    /** The game engine the activity runs. */
    static EgretNativeAndroid engine(OverSeaGameActivity activity) {
        return ReflectionHelpers.getField(activity, "nativeAndroid");
    }

    /** Runs the main looper, where the background calls answer, until the condition holds (10 s at most). */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        host();
        launch();
        server.stop();
    }
}
