/*
 * Runs a main-thread timer that, every INTERVAL (30 s), posts each kept pay notification to the
 * notify URL from Config. Each notification the server accepts is removed, and the service stops
 * once none are left. onStartCommand restarts the countdown, so repeated starts do not stack
 * timers.
 */
package com.gm.wzsgdcz.sdk.util;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.gm.wzsgdcz.sdk.base.Config;
import com.gm.wzsgdcz.sdk.listenner.HttpRequestCallback;
import com.gm.wzsgdcz.sdk.manager.GmHttpManager;
import com.gm.wzsgdcz.sdk.model.PayNotify;

import java.util.List;

/** Posts the kept pay notifications to the GM server again on a timer, until none is left. */
public class PayFailedService extends Service {

    public static final long INTERVAL = 30 * 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable resubmit = new Runnable() {
        @Override
        public void run() {
            // The list is read fresh each round, so notifications added while the service runs are
            // included.
            List<PayNotify> kept = PayInfoOrder.doGetNotifyFailed();
            if (kept.isEmpty()) {
                stopSelf();
                return;
            }
            for (final PayNotify payNotify : kept) {
                // Needs Config's pay info to be set; its one notify URL is used for every kept
                // notification.
                GmHttpManager.doPostPaySucc(Config.getInstance().getmPayInfo().getNotify_url(), payNotify.getResponseCode(),
                        payNotify.getPurchaseData(), payNotify.getDataSignature(), new HttpRequestCallback() {
                            @Override
                            public void onSuccess(String t) {
                                PayInfoOrder.doNotifySucc(payNotify.getPurchaseData(), payNotify.getDataSignature());
                                if (PayInfoOrder.doGetNotifyFailed().isEmpty()) {
                                    stopSelf();
                                }
                            }
                        });
            }
            // Rescheduled before the answers arrive, so a notification whose answer is still
            // pending can be posted again in the next round.
            handler.postDelayed(this, INTERVAL);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(resubmit);
        handler.postDelayed(resubmit, INTERVAL);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(resubmit);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
