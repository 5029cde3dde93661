/*
 * Robolectric tests of the game's Google Play pay path. Each test launches the activity through
 * GameStart and has the game's page call doGooglePay. It then feeds Play's answer back by calling
 * onActivityResult itself, with the Intent that playStore.pay() builds. playStore.pay() completes
 * whatever purchase getBuyIntent left pending, so it has to follow a pay(...) call. A notification
 * the server did not confirm is kept in PayInfoOrder. It is resent either by PayFailedService or
 * by the next pay for the same product, which playStore answers as already owned.
 */
package com.gm.wzsgdcz;

import static com.gm.wzsgdcz.GameStart.engine;
import static com.gm.wzsgdcz.GameStart.idleUntil;
import static com.gm.wzsgdcz.GameStart.playStore;
import static com.gm.wzsgdcz.GameStart.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.gm.wzsgdcz.sdk.base.Config;
import com.gm.wzsgdcz.sdk.googleutil.IabHelper;
import com.gm.wzsgdcz.sdk.googleutil.IabResult;
import com.gm.wzsgdcz.sdk.googleutil.Purchase;
import com.gm.wzsgdcz.sdk.util.PayFailedService;
import com.gm.wzsgdcz.sdk.util.PayInfoOrder;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Google Play pay and the recovery of pay notifications the server did not confirm. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    private OverSeaGameActivity activity;

    @Before
    public void setUp() throws Exception {
        GameStart.host();
        activity = GameStart.launch();
    }

    @After
    public void tearDown() {
        // paidWhileServerDown restarts the server after stopping it, so a running server is left
        // here for every test that reaches this point.
        server.stop();
    }

    /** The game pays for gem_60 at pay stage 6001; returns once Play's purchase screen is up or Play answered. */
    private ShadowActivity.IntentSenderRequest pay(final String until) throws Exception {
        engine(activity).callFromGame("doGooglePay", "{\"productName\":\"gem_60\",\"price\":\"0.99\",\"extra\":\"r1\",\"payStage\":6001}");
        // The condition reads the whole log of the activity's tag. A marker already logged earlier
        // in the same test satisfies it at once, which is why a second pay in one test waits on a
        // different text.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowLog.getLogsForTag("OverSeaGameActivity").toString().contains(until);
            }
        });
        // This is the last purchase screen requested. When Play answers without a screen (already
        // owned), it is an earlier request or null, so only the first pay of a test can rely on
        // it.
        return shadowOf(activity).getLastIntentSenderRequest();
    }

    private static Intent startedPayFailedService() {
        // Returns the first started service whose component is PayFailedService, or null when none
        // was started yet.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(PayFailedService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Pays while the server is down: the notification is kept and PayFailedService started; the server comes back. */
    private Intent paidWhileServerDown() throws Exception {
        pay("GGpayload");
        // Stopping the server before Play's result arrives makes the activity's notify call fail,
        // which is what keeps the notification.
        server.stop();
        // 1001 is the purchase screen's request code, as the first test checks.
        activity.onActivityResult(1001, Activity.RESULT_OK, playStore.pay());
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return startedPayFailedService() != null;
            }
        });
        assertEquals(1, PayInfoOrder.doGetNotifyFailed().size());
        // The server is back before the service is built, so its resend can succeed. The returned
        // start intent is what Robolectric.buildService is given.
        server.start();
        return startedPayFailedService();
    }

    @Test
    public void doGooglePayBuysAndNotifiesTheServer() throws Exception {
        assertEquals(1001, pay("GGpayload").requestCode);
        // A cancel with no data shows one toast made of the title string followed by the info
        // string.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.gm_cant_pay_title) + activity.getString(R.string.gm_cant_pay_info),
                ShadowToast.getTextOfLatestToast());
        Intent paid = playStore.pay();
        JSONObject purchase = new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA"));
        assertEquals("gem_60", purchase.getString("productId"));
        // playStore echoes the payload it got in getBuyIntent, so this proves the activity sent
        // Config's developer payload to Play.
        assertEquals(Config.getInstance().getmPayInfo().getDeveloperPayload(), purchase.getString("developerPayload"));
        activity.onActivityResult(1001, Activity.RESULT_OK, paid);
        // the placeholder key refuses Play's signature
        assertTrue(ShadowLog.getLogsForTag("OverSeaGameActivity").toString().contains("(response: -1003)"));
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.received("/pay/notify").isEmpty();
            }
        });
        // Even after the local check refused the signature, the server receives Play's data and
        // signature unchanged.
        assertEquals(paid.getStringExtra("INAPP_PURCHASE_DATA"), server.received("/pay/notify").get(0).get("purchase_data"));
        assertEquals(paid.getStringExtra("INAPP_DATA_SIGNATURE"), server.received("/pay/notify").get(0).get("data_signature"));
    }

    @Test
    public void purchaseSuccessTracksThePayStageAndKeepsThePurchase() throws Exception {
        pay("GGpayload");
        Purchase purchase = new Purchase(playStore.pay().getStringExtra("INAPP_PURCHASE_DATA"));
        // Calling the private listener with a success result (code 0) skips onActivityResult,
        // whose signature check refuses playStore's key.
        IabHelper.OnIabPurchaseFinishedListener listener = ReflectionHelpers.getField(activity, "mPurchaseFinishedListener");
        listener.onIabPurchaseFinished(new IabResult(0, "Purchase"), purchase);
        String events = ShadowLog.getLogsForTag("AppsFlyer").toString();
        // payStage 6001 from pay() is what yields the af_paystage_gift_one event next to
        // af_purchase.
        assertTrue(events.contains("af_purchase") && events.contains("af_paystage_gift_one"));
        // The very Purchase object handed to the listener is kept, not a copy.
        assertSame(purchase, Config.getInstance().getmPurchase());
    }

    @Test
    public void payFailedServiceResendsWhenTheServerIsBack() throws Exception {
        final PayFailedService service = Robolectric.buildService(PayFailedService.class, paidWhileServerDown()).create().startCommand(0, 1).get();
        // Moves the main looper's clock forward by one INTERVAL before waiting for the service to
        // stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PayFailedService.INTERVAL));
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
        // The first notify went to a stopped server and was never received, so the single entry is
        // the resend.
        assertEquals(1, server.received("/pay/notify").size());
        assertTrue(PayInfoOrder.doGetNotifyFailed().isEmpty());
    }

    @Test
    public void alreadyOwnedResendsTheKeptNotificationAndConsumes() throws Exception {
        // gem_60 stays owned in playStore because the failed notify left it unconsumed, so the
        // next getBuyIntent answers 7 with no purchase screen.
        paidWhileServerDown();
        // The log already holds GGpayload from the first pay, so this waits on the consume log
        // text instead.
        pay("消费成功");
        assertEquals(1, server.received("/pay/notify").size());
        // consumePurchase removed gem_60 from playStore, and the kept list was emptied by the
        // resend.
        assertTrue(PayInfoOrder.doGetNotifyFailed().isEmpty() && !playStore.owns("gem_60"));
    }

    @Test
    public void keptNotificationsAreFoundByProduct() {
        PayInfoOrder.doPaySucc(0, "{\"a\":1}", "s1", "gem_60", null);
        PayInfoOrder.doPaySucc(0, "{\"b\":2}", "s2", "gem_300", null);
        // A product with no kept notification gives -1.
        assertEquals(-1, PayInfoOrder.dogetNotifyFailedPosition("gem_980"));
        assertEquals(1, PayInfoOrder.dogetNotifyFailedPosition("gem_300"));
        PayInfoOrder.doNotifySucc("{\"a\":1}", "s1");
        // Confirming the first notification by its data and signature removes it, so gem_300 moves
        // from position 1 to 0.
        assertEquals(0, PayInfoOrder.dogetNotifyFailedPosition("gem_300"));
    }
}
