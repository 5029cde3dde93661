/*
 * Robolectric tests of the game activity outside payment. Each test starts from GameStart.host, so
 * Play billing is bound and the local GM server is listening, and the server is stopped after each
 * test. Messages the activity sends to the game are read back from the log under the engine's tag.
 * Background server calls are awaited with idleUntil, which runs the main looper until a condition
 * holds.
 */
package com.gm.wzsgdcz;

import static com.gm.wzsgdcz.GameStart.engine;
import static com.gm.wzsgdcz.GameStart.idleUntil;
import static com.gm.wzsgdcz.GameStart.launch;
import static com.gm.wzsgdcz.GameStart.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gm.wzsgdcz.sdk.GMSDK;
import com.gm.wzsgdcz.sdk.util.ScreenUtils;
import com.gm.wzsgdcz.sdk.widget.CustomProgressDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** What the activity does besides pay: launch, loading, screen info, recreate, exit, pause/resume, SKU lists, role and share. */
@RunWith(RobolectricTestRunner.class)
public class OverSeaGameActivityTest {

    /**
     * host runs before each test, so every test starts with GL ES 2.0 reported and a freshly
     * started server.
     */
    @Before
    public void setUp() throws Exception {
        GameStart.host();
    }

    /**
     * Stops the server so that the next host call can start a new one on the same port.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * True when the window has FLAG_FULLSCREEN set.
     */
    static boolean fullScreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    static String lastSentToGame() {
        // The engine's messages to the game appear as log items under its tag; the newest is last
        // in the list, and an empty log makes get throw.
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("EgretNativeAndroid");
        return sent.get(sent.size() - 1).msg;
    }

    @Test
    public void launchLoadsTheGamePageFullScreen() {
        OverSeaGameActivity activity = launch();
        // The page loaded is the down_url resource, the same string GMSDK.init reads into Game.
        assertEquals(activity.getString(R.string.down_url), engine(activity).getUrl());
        assertSame(engine(activity).getRootFrameLayout(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(fullScreen(activity));
    }

    @Test
    public void notchScreenAndNoGlEs2() {
        // hasNotchAtOPPO checks this same feature name; with it reported, the test expects the
        // window not to be full screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertFalse(fullScreen(launch()));
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // An empty ConfigurationInfo reports GL ES version 0, so the next launch must load no URL
        // and show a toast instead.
        shadowOf(am).setDeviceConfigurationInfo(new ConfigurationInfo());
        assertNull(engine(launch()).getUrl());
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadingRisesUntilTheGameCancelsIt() throws Exception {
        OverSeaGameActivity activity = launch();
        // The dialog is a private field read by name, so renaming that field breaks this test.
        CustomProgressDialog dialog = ReflectionHelpers.getField(activity, "dialog");
        final ProgressBar bar = dialog.findViewById(R.id.progress_bar);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the bar reaches at least 3, which shows it rises on its own before
                // the game cancels loading.
                return bar.getProgress() >= 3;
            }
        });
        // The label must show the same number as the bar with a percent sign; for example, 3 gives
        // "3%".
        assertEquals(bar.getProgress() + "%", ((TextView) dialog.findViewById(R.id.loadingTv)).getText().toString());
        engine(activity).callFromGame("doCancelLoading", "");
        // The dialog must still show 1.9 s after cancel and be gone by 2.0 s (1900 + 100 ms),
        // which pins the close to about two seconds after cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void doReadySendsTheScreenSize() throws Exception {
        OverSeaGameActivity activity = launch();
        engine(activity).callFromGame("doReady", "");
        // The message is "onSpecialResize " followed by a JSON object, so stripping that prefix
        // leaves parseable JSON.
        JSONObject size = new JSONObject(lastSentToGame().replace("onSpecialResize ", ""));
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, size.getInt("width"));
        // Height must be the real display height; the test expects a navigation height of 0 on
        // Robolectric's default display.
        assertEquals(ScreenUtils.getRealHeight(activity), size.getInt("height"));
        assertEquals(0, size.getInt("virtual_navigation_height"));
    }

    @Test
    public void doRecreateMakesANewActivity() {
        // Built through a controller so that the recreated activity can be fetched; launch() only
        // returns the first instance.
        ActivityController<OverSeaGameActivity> controller = Robolectric.buildActivity(OverSeaGameActivity.class).setup();
        OverSeaGameActivity first = controller.get();
        engine(first).callFromGame("doRecreate", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, controller.get());
        // The new activity must also become the one GMSDK hands out, since Config, GmHttpManager
        // and PayInfoOrder reach resources and preferences through it.
        assertSame(controller.get(), GMSDK.getActivity());
    }

    @Test
    public void backKeyAsksBeforeLeaving() {
        OverSeaGameActivity activity = launch();
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel must close the dialog and keep the activity open; the second round checks that
        // confirm finishes it.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing() || activity.isFinishing());
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeRunTheEngine() {
        ActivityController<OverSeaGameActivity> controller = Robolectric.buildActivity(OverSeaGameActivity.class).setup();
        // Pausing must stop the engine, and resuming must start it again.
        assertFalse(engine(controller.pause().get()).isRunning());
        assertTrue(engine(controller.resume().get()).isRunning());
    }

    @Test
    public void skuListsGiveWhatTheOtherLacks() {
        // gem_60 is only in the Google list and gem_980 only in the file list; gem_300 is in both,
        // so it appears in neither result.
        List<String> google = Arrays.asList("gem_60", "gem_300"), file = Arrays.asList("gem_300", "gem_980");
        assertEquals(Arrays.asList("gem_60"), OverSeaGameActivity.needDeleteInGoogle(google, file));
        assertEquals(Arrays.asList("gem_980"), OverSeaGameActivity.needDeleteInFile(google, file));
    }

    @Test
    public void doSpotTracksTheRoleAndSendsIt() throws Exception {
        EgretNativeAndroid engine = engine(launch());
        // This first spot has no extra, and the exact server count below shows it is not posted as
        // a role update.
        engine.callFromGame("doSpot", "{\"spotType\":\"1\"}");
        // Each entry is a spot type and a role level: types 1, 2, 3, 3 with levels 1, 5, 12, 11,
        // each sent with the same name and server.
        for (String spot : new String[]{"1:1", "2:5", "3:12", "3:11"}) {
            engine.callFromGame("doSpot", "{\"spotType\":\"" + spot.split(":")[0]
                    + "\",\"extra\":{\"roleName\":\"Ann\",\"roleServer\":\"s1\",\"roleLevel\":\"" + spot.split(":")[1] + "\"}}");
        }
        String events = ShadowLog.getLogsForTag("AppsFlyer").toString();
        assertTrue(events.contains("af_create_role") && events.contains("af_tutorial_completion"));
        // Splitting on the event name gives one more piece than there are occurrences, so this
        // demands exactly one level-achieved event across these spots.
        assertEquals(1, events.split("af_level_achieved").length - 1);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.received("/role").size() >= 4;
            }
        });
        // Waits a little longer after four arrive, so that a late fifth post would fail the exact
        // count.
        Thread.sleep(200);
        assertEquals(4, server.received("/role").size());
        // The first role posted carries the name and server taken from extra.
        assertEquals("Ann", server.received("/role").get(0).get("role_name"));
        assertEquals("s1", server.received("/role").get(0).get("role_server"));
    }

    @Test
    public void doShareOpensTheShareScreenAndTellsTheGame() throws Exception {
        OverSeaGameActivity activity = launch();
        // The share screen opens asynchronously, so the test runs the looper until an activity
        // started for result appears.
        engine(activity).callFromGame("doShare", "{\"id\":\"7\",\"name\":\"Ann\"}");
        final ShadowActivity shadow = shadowOf(activity);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadow.peekNextStartedActivityForResult() != null;
            }
        });
        ShadowActivity.IntentForResult share = shadow.getNextStartedActivityForResult();
        Intent screen = share.intent;
        // Title and description are built from the name and id the game passed (Ann, 7), and the
        // image URL is the base URL plus share/7.png.
        assertEquals("Ann on the battlefield", screen.getStringExtra("title"));
        assertEquals("Ann invites you to play (7)", screen.getStringExtra("description"));
        assertEquals(activity.getString(R.string.gm_base_url) + "share/7.png", screen.getStringExtra("image_url"));
        assertEquals(activity.getString(R.string.play_link), screen.getStringExtra("content_url"));
        // Returning RESULT_OK for that request code must make the activity send doShareComplete
        // with the game's original JSON.
        activity.onActivityResult(share.requestCode, Activity.RESULT_OK, null);
        assertEquals("doShareComplete {\"id\":\"7\",\"name\":\"Ann\"}", lastSentToGame());
    }

    @Test
    public void doGooglePayShowsTheServersRefusal() throws Exception {
        OverSeaGameActivity activity = launch();
        // An empty productName makes the server refuse the order, and the refusal's body text must
        // reach the player as a toast.
        engine(activity).callFromGame("doGooglePay", "{\"productName\":\"\",\"price\":\"0.99\",\"extra\":\"r1\",\"payStage\":0}");
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals("product_name is empty", ShadowToast.getTextOfLatestToast());
        // After the refusal, no billing helper has been created.
        assertNull(ReflectionHelpers.getField(activity, "mHelper"));
    }
}
