/*
 * Wraps Play's bound in-app billing service behind callbacks. startSetup binds the service and
 * reports whether in-app billing is supported. After that, inventory queries and consumes run on a
 * worker thread and answer on the main thread. A purchase goes from launchPurchaseFlow through the
 * host activity's result to handleActivityResult, which verifies the signature before handing over
 * a Purchase. mAsyncOperation keeps a second query or consume from starting while one is pending,
 * and the stored request code and listener tie a purchase screen's result to the flow that opened
 * it; dispose unbinds and forgets the service.
 */
package com.gm.wzsgdcz.sdk.googleutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.gm88.gmutils.SDKLog;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Google Play in-app billing through Play's bound billing service. Play answers 0 ok, 3 billing unavailable,
 * 7 item already owned, 8 not owned; the helper's own failures: -1001 remote error, -1002 bad response,
 * -1003 verification failed, -1005 user cancelled, -1007 missing token.
 */
public class IabHelper {

    /**
     * Thrown by queryInventoryAsync and consumeAsync when another of them has not yet posted its
     * answer.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static final String TAG = "IabHelper";
    private static final String INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so the worker threads' answers, and the clearing of
     * mAsyncOperation, run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    /**
     * Name of the inventory query or consume in flight, or null when none is pending;
     * flagStartAsync sets it and the posted answer clears it just before the listener runs.
     */
    private String mAsyncOperation;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Request code of the purchase screen last opened; handleActivityResult ignores results that
     * carry any other code.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * The listener hears from onServiceConnected with Play's answer, or right away with 3 when the
     * bind cannot start. Every billing call below goes through mService, so the connection must
     * arrive before any of them is made.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as 3, billing unavailable, so a null binder reports the same as an
                // unsupported device; 3 is also the API version passed to each billing call in
                // this class.
                int response = 3;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(3, mContext.getPackageName(), INAPP);
                    }
                } catch (RemoteException e) {
                    response = -1001;
                }
                listener.onIabSetupFinished(new IabResult(response, "Setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Leaves mServiceConn in place, so dispose still unbinds after a disconnect.
                mService = null;
            }
        };
        // Setting the package makes the intent explicit, which bindService requires for service
        // intents on newer Android releases.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(3, "Setup"));
        }
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Throws before the thread starts, so the listener is never called when another operation
        // is pending.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                int response;
                try {
                    Bundle owned = mService.getPurchases(3, mContext.getPackageName(), INAPP, null);
                    response = owned.getInt(RESPONSE_CODE);
                    ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    // Items are read only on response 0; a non-zero code leaves the inventory
                    // empty and passes that code on. Each JSON string becomes a Purchase keyed by
                    // SKU, so a later entry for the same SKU replaces an earlier one.
                    for (int i = 0; response == 0 && i < data.size(); i++) {
                        Purchase purchase = new Purchase(data.get(i));
                        inv.mPurchaseMap.put(purchase.getSku(), purchase);
                    }
                } catch (RemoteException e) {
                    response = -1001;
                } catch (JSONException e) {
                    // A string that is not valid JSON, or that lacks productId, fails the whole
                    // refresh with -1002, though items parsed before it stay in the inventory.
                    response = -1002;
                }
                final IabResult result = new IabResult(response, "Inventory refresh");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the main thread just before the listener runs, so the
                        // listener can start the next operation without getting the in-progress
                        // exception.
                        flagEndAsync();
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    /** Starts Play's purchase screen for result under requestCode; any other answer goes to the listener. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws RemoteException, IntentSender.SendIntentException {
        // extraData goes to Play as the developer payload and comes back inside the signed
        // purchase JSON.
        Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, INAPP, extraData);
        int response = buyIntentBundle.getInt(RESPONSE_CODE);
        // For example, 7 (item already owned) reaches the listener here with a null purchase, and
        // no screen is opened.
        if (response != 0) {
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
            return;
        }
        // Stored only once a screen is about to open, so a refused buy leaves any earlier pending
        // flow as it was.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    }

    /** Hands the purchase screen's result to the purchase listener, once its signature is verified. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for results it does not own, so the activity can handle them elsewhere; a
        // listener that was already used, or never set, also counts as not owned.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any work, so a repeated result for the same request code is ignored.
        mPurchaseListener = null;
        // A missing RESPONSE_CODE extra counts as 0, so a canceled result with no code becomes
        // -1005 below.
        int response = data == null ? -1002 : data.getIntExtra(RESPONSE_CODE, 0);
        if (response == 0 && resultCode != Activity.RESULT_OK) {
            response = -1005;
        }
        Purchase purchase = null;
        if (response == 0) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            // The signature is checked against the raw JSON string before it is parsed, so a
            // failed check gives -1003 with a null purchase.
            if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                response = -1003;
            } else {
                try {
                    purchase = new Purchase(purchaseData);
                } catch (JSONException e) {
                    response = -1002;
                }
            }
        }
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase"), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response = -1007;
                try {
                    // A null purchase, or one with an empty token, skips the remote call and
                    // reports -1007.
                    if (purchase != null && !TextUtils.isEmpty(purchase.getToken())) {
                        response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                    }
                } catch (RemoteException e) {
                    response = -1001;
                }
                final IabResult result = new IabResult(response, "Consume");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    public void dispose() {
        if (mServiceConn != null) {
            // Unbinds only if startSetup ran; after this, startSetup must run again before any
            // other call.
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /** Checks the data against its signature with the app's base64 RSA public key (X.509, SHA1withRSA). */
    private boolean verifyPurchase(String purchaseData, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // The base64 key is decoded into an X.509 RSA public key on each check.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(purchaseData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            if (mDebugLog) {
                SDKLog.d(TAG, "Signature verification failed: " + e);
            }
            return false;
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // For example, a consume started while "refresh inventory" is pending throws "Can't start
        // consume: refresh inventory is in progress."
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + ": " + mAsyncOperation + " is in progress.");
        }
        mAsyncOperation = operation;
    }

    private void flagEndAsync() {
        mAsyncOperation = null;
    }
}
