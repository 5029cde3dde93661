/*
 * Hosts an Egret native game inside an Android activity and bridges the game's calls to share,
 * analytics and Google Play billing code. onCreate builds the engine, shows a fake loading
 * progress driven by a Timer, and registers named external interfaces that the game calls with
 * JSON strings. A payment runs as a chain: doGooglePay creates a server order, initBilling sets up
 * IabHelper, the inventory query launches the purchase, and onActivityResult reports the result to
 * the server and consumes the item. Order, pay and share data pass between these steps through the
 * shared Config singleton rather than through arguments.
 */
package com.gm.wzsgdcz;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.gm.wzsgdcz.sdk.GMSDK;
import com.gm.wzsgdcz.sdk.base.Config;
import com.gm.wzsgdcz.sdk.googleutil.IabHelper;
import com.gm.wzsgdcz.sdk.googleutil.IabResult;
import com.gm.wzsgdcz.sdk.googleutil.Inventory;
import com.gm.wzsgdcz.sdk.googleutil.Purchase;
import com.gm.wzsgdcz.sdk.listenner.HttpRequestCallback;
import com.gm.wzsgdcz.sdk.manager.CallBackManager;
import com.gm.wzsgdcz.sdk.manager.GmHttpManager;
import com.gm.wzsgdcz.sdk.model.OrderInfo;
import com.gm.wzsgdcz.sdk.model.PayNotify;
import com.gm.wzsgdcz.sdk.model.Payinfo;
import com.gm.wzsgdcz.sdk.ui.GameExitDialog;
import com.gm.wzsgdcz.sdk.util.CommonUtil;
import com.gm.wzsgdcz.sdk.util.NotchAtUtils;
import com.gm.wzsgdcz.sdk.util.PayFailedService;
import com.gm.wzsgdcz.sdk.util.PayInfoOrder;
import com.gm.wzsgdcz.sdk.util.ScreenUtils;
import com.gm.wzsgdcz.sdk.widget.CustomProgressDialog;
import com.gm88.gmutils.SDKLog;
import com.gm88.gmutils.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class OverSeaGameActivity extends Activity{

    private static final String TAG = "OverSeaGameActivity";
    /**
     * Game engine wrapper created in onCreate; every external interface, lifecycle call and result
     * message goes through it.
     */
    private EgretNativeAndroid nativeAndroid;

    /**
     * Receives activity results in onActivityResult and routes them to the share dialog's
     * callback.
     */
    CallbackManager callbackManager;

    ShareDialog shareDialog;


    /**
     * Fake loading percentage shown in the progress dialog, raised by one per timer tick and
     * capped at 99.
     */
    private int currentProgress = 0;
    private CustomProgressDialog dialog;
    private GameExitDialog gameExitDialog;
    /**
     * Replaced by startTimeTask and set to null by stopTimeTask, so it may be null while the
     * activity is alive.
     */
    private Timer timer = new Timer();
    /**
     * Created anew by each initBilling call and nulled in onDestroy; the billing listeners stop
     * early when it is null.
     */
    private IabHelper mHelper;
    /**
     * Set to true only after a successful billing setup.
     */
    boolean iap_is_ok = false;

    /**
     * Request code passed to launchPurchaseFlow and matched in onActivityResult to pick out
     * purchase results.
     */
    private static final int RC_REQUEST = 1001;

    private String base64EncodedPublicKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    /**
     * Each PAY_STAGE value from the game's payStage field pairs with the AF_ event name below;
     * mPurchaseFinishedListener sends that event after a successful purchase.
     */
    private final int PAY_STAGE_ONE = 6001;
    private final String AF_PAY_STAGE_ONE = "af_paystage_gift_one";
    private final int PAY_STAGE_TWO = 1001;
    private final String AF_PAY_STAGE_TWO = "af_paystage_gift_two";
    private final int PAY_STAGE_THREE = 5001;
    private final String AF_PAY_STAGE_THREE = "af_paystage_gift_three";
    private final int PAY_STAGE_FOUR = 12001;
    private final String AF_PAY_STAGE_FOUR = "af_paystage_gift_four";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the SDK is set up before any other activity setup in this
        // method.
        GMSDK.init(this);
        super.onCreate(savedInstanceState);

        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // The result of the dialog arrives here through callbackManager; on success the share JSON
        // stored by doShare is handed back to the game as doShareComplete.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                SDKLog.d(TAG, "share success");
                nativeAndroid.callExternalInterface("doShareComplete", Config.getInstance().getShare());
            }

            @Override
            public void onCancel() {
                SDKLog.d(TAG, "share cancel");
            }

            @Override
            public void onError(FacebookException error) {
                SDKLog.d(TAG, "share error  :    " + error);
            }
        });


        // 无刘海屏时才全屏显示
        int notchHeight = NotchAtUtils.getInt("ro.miui.notch", this);
        // Title bar and status bar are hidden only when the system property check is not 1 and
        // none of the vendor notch checks reports a notch; any single positive check keeps the
        // default window.
        if (notchHeight != 1 && !NotchAtUtils.hasNotchAtHuawei(this)
                && !NotchAtUtils.hasNotchAtOPPO(this) && !NotchAtUtils.hasNotchAtVivo(this)) {
            CommonUtil.setNoTitleBar(this);
            CommonUtil.setFullScreen(this);
        }

        // The dialog and timer start before the OpenGL check, so on either early return below they
        // stay as started and no content view is set.
        dialog = new CustomProgressDialog(this, R.drawable.frame);
        dialog.show();

        // Ticks every 50 ms, so the shown progress goes from 0 to 99 in about 99 × 50 = 4950 ms
        // unless doCancelLoading stops it first.
        startTimeTask();

        nativeAndroid = new EgretNativeAndroid(this);

        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        /**
         * 设置显示fps。
         */
        nativeAndroid.config.showFPS = false;
        /**
         * 设置显示fps面板的选项。
         */
        nativeAndroid.config.fpsLogTime = 0;
        /**
         * 是否禁止native模式渲染
         */
        nativeAndroid.config.disableNativeRender = false;
        /**
         * 设置是否清除H5资源缓存。
         */
        nativeAndroid.config.clearCache = false;
        /**
         * 设置加载主页面index.html的超时时间。
         */
        nativeAndroid.config.loadingTimeout = 0L;
        // Bridge handlers are registered before initialize loads the game URL.
        setExternalInterfaces();
        SDKLog.e(TAG, "URL : " + Config.getInstance().getmGame().getDown_url());
        // The game is loaded from the download URL of the game stored in Config; a false return
        // shows a toast and leaves the activity without content.
        if (!nativeAndroid.initialize( Config.getInstance().getmGame().getDown_url())) {
            Toast.makeText(this, "游戏加载失败，请重新登录尝试~", Toast.LENGTH_LONG).show();
            return;
        }

        setContentView(nativeAndroid.getRootFrameLayout());
    }



    /**
     * Builds a link share from the server's share text and image URL, with the game's play link as
     * the target; the outcome reaches the callback registered in onCreate.
     */
    private void doFacebookShare(String title , String message , String url , String play_link) {



        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentDescription(
                        message)
                .setImageUrl(Uri.parse(url))
                .setContentUrl(
                        Uri.parse(play_link))
                .build();

        shareDialog.show(content);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwarding pause and resume keeps the engine's state in step with the activity's
        // visibility.
        nativeAndroid.pause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        SDKLog.d(TAG,"onResume");
        nativeAndroid.resume();

    }

    /**
     * Called from doReady; sends the device model, width, real height and on-screen navigation bar
     * height to the game as a JSON string through onSpecialResize.
     */
    private void sendScreenInfo(){

        int width = getResources().getDisplayMetrics().widthPixels;

        SDKLog.d(TAG,"宽： " + width);


        // Below API 17 getRealMetrics is not called, so dm keeps its default values and the
        // reported height comes from an unfilled DisplayMetrics.
        DisplayMetrics dm = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        }

        SDKLog.d(TAG,"getHeight:   "+ScreenUtils.getHeight(this));
        SDKLog.d(TAG,"getRealHeight:   "+ScreenUtils.getRealHeight(this));

        JSONObject object = new JSONObject();
        try {
            object.put("phone_model",Build.MODEL);
            object.put("phone_brand",Build.BRAND);
            object.put("width",width);
            object.put("height",dm.heightPixels);
            // The bar height is real height minus usable height, for example 2340 − 2210 = 130
            // pixels; it is 0 when no bar is detected.
            object.put("virtual_navigation_height",(isNavigationBarShow()?(ScreenUtils.getRealHeight(this) - (ScreenUtils.getHeight(this))):0));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        SDKLog.d(TAG,object.toString());
        nativeAndroid.callExternalInterface("onSpecialResize", object.toString());

    }

    /**
     * Returns 0 when isNavigationBarShow finds no bar, otherwise the system dimen
     * navigation_bar_height in pixels.
     */
    public int getNavigationBarHeight(Activity activity) {
        if (!isNavigationBarShow()) { //有虚拟按键显示，无虚拟按键隐藏
            return 0;
        }

        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height","dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * From API 17, a bar is assumed when the real display height differs from the usable height;
     * earlier, a bar is assumed only when the device has neither a permanent menu key nor a back
     * key.
     */
    public boolean isNavigationBarShow() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            Point realSize = new Point();
            display.getSize(size);
            display.getRealSize(realSize);
            return realSize.y != size.y;
        }else {
            boolean menu = ViewConfiguration.get(this).hasPermanentMenuKey();
            boolean back = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if(menu || back) {
                return false;
            }else {
                return true;
            }
        }

    }

    /**
     * Each handler receives one string from the game; JSON parse errors are printed and the call
     * is dropped.
     */
    private void setExternalInterfaces() {
        nativeAndroid.setExternalInterface("doGooglePay", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String message) {

                // 这里注意  json中的数字如果双引号括起来以后，就不是number 不能按照Number类型读取
                SDKLog.d(TAG,"GooglePay"+message);

                try {
                    // Expects string fields productName, price and extra plus an integer payStage;
                    // a missing field ends the call before any order is created.
                    JSONObject jsob = new JSONObject(message);
                    String productName = jsob.getString("productName");
                    String price = jsob.getString("price");
                    String extra = jsob.getString("extra");
                    int payStage = jsob.getInt("payStage");

                    OrderInfo orderInfo = new OrderInfo();
                    orderInfo.setCoins(price);
                    orderInfo.setDeveloperinfo(extra);
                    orderInfo.setProductName(productName);
                    orderInfo.setPaystage(payStage);

                    // Stored so mPurchaseFinishedListener can read price, product name and pay
                    // stage after the purchase completes.
                    Config.getInstance().setOrderInfo(orderInfo);

                    // On success the server reply supplies the notify URL, order ID, Play product
                    // ID and developer payload, which later steps read from Config.
                    GmHttpManager.doCreatOrder(productName, price, extra, new HttpRequestCallback() {
                        @Override
                        public void onSuccess(String t) {
                            //获取购买的商品ID
                            //获取一些其他的支付参数
                            try {
                                JSONObject orderJson = new JSONObject(t);
                                Payinfo payinfo = new Payinfo();
                                payinfo.setNotify_url(orderJson.getJSONObject("channel_order_info").getString("notify_url"));
                                payinfo.setOrderId(orderJson.getString("order_id"));
                                payinfo.setPurchaseId(orderJson.getJSONObject("channel_order_info").getString("productId"));
                                payinfo.setDeveloperPayload(orderJson.getJSONObject("channel_order_info").getString("developerPayload"));

                                // Must be stored before initBilling, since the inventory query and
                                // purchase launch read the product ID and payload from this
                                // Payinfo.
                                Config.getInstance().setmPayInfo(payinfo);
                                Map<String, Object> afValues = new HashMap<String, Object>();
                                afValues.put("af_content_type", Config.getInstance().getOrderInfo().getProductName());
                                afValues.put("af_content_id", payinfo.getPurchaseId());
                                AppsFlyerLib.getInstance().trackEvent(OverSeaGameActivity.this, "af_initiated_checkout", afValues);

                                initBilling();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFail(String t) {
                            // Failure text is sent through mHandler as what 2, which shows it as a
                            // toast.
                            Message msg = new Message();
                            msg.what = 2;
                            msg.obj = t;
                            mHandler.sendMessage(msg);
                        }
                    });




                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        nativeAndroid.setExternalInterface("doSpot", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String message) {
                SDKLog.d(TAG,"spot :  "+message);
                try {
                    // The extra field is itself a JSON string, parsed once per role field; all
                    // three fields are read before branching, so any missing one aborts the call
                    // for every spot type.
                    JSONObject jbj = new JSONObject(message);
                    String spotType = jbj.getString("spotType");

                    String roleName = new JSONObject(jbj.getString("extra")).getString("roleName");
                    String roleServer = new JSONObject(jbj.getString("extra")).getString("roleServer");
                    String roleLevel = new JSONObject(jbj.getString("extra")).getString("roleLevel");

                    // Type 2 reports tutorial completion, type 3 reports a level only from 12
                    // upward (level 11 sends nothing, 12 sends an event), and type 1 reports role
                    // creation.
                    if(spotType.equals("2")){
                        Map<String, Object> afValues = new HashMap<String, Object>();
                        afValues.put("af_success", "TUTORIAL_COMPLETION");
                        AppsFlyerLib.getInstance().trackEvent(OverSeaGameActivity.this, "af_tutorial_completion", afValues);
                    }else if(spotType.equals("3")){
                        if(Integer.parseInt(roleLevel) >= 12) {
                            Map<String, Object> afValues = new HashMap<String, Object>();
                            afValues.put("af_level", roleLevel);
                            AppsFlyerLib.getInstance().trackEvent(OverSeaGameActivity.this, "af_level_achieved", afValues);
                        }
                    }else if(spotType.equals("1")){
                        Map<String, Object> afValues = new HashMap<String, Object>();
                        afValues.put("af_role_name", roleName);
                        afValues.put("af_role_server", roleServer);
                        AppsFlyerLib.getInstance().trackEvent(OverSeaGameActivity.this, "af_create_role", afValues);
                    }

                    // Sent for every spot type, including types with no analytics event above.
                    GmHttpManager.doUpadateRole(spotType,roleLevel,roleName,roleServer);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        nativeAndroid.setExternalInterface("doShare", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String message) {

                SDKLog.d(TAG,"doShare: "+message);
                // The raw share request is kept so the share success callback can return it to the
                // game.
                Config.getInstance().setShare(message);

                try {
                    JSONObject jbj = new JSONObject(message);
                    String rid = jbj.getString("id");
                    String name = jbj.getString("name");

                    // The server returns title, message and photo_url for the role id and name;
                    // these feed doFacebookShare.
                    GmHttpManager.getShareInfo(rid,name,new HttpRequestCallback(){
                        @Override
                        public void onSuccess(String t) {
                            try {
                                JSONObject jbj = new JSONObject(t);
                                String title = jbj.getString("title");
                                String message = jbj.getString("message");
                                String url = jbj.getString("photo_url");
                                doFacebookShare(title,message,url,Config.getInstance().getmGame().getPlay_link());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        nativeAndroid.setExternalInterface("doCancelLoading", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String message) {
                SDKLog.d(TAG,"doCancelLoading ");
                // Waits 2000 ms before stopping the fake progress and closing the dialog.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopTimeTask();
                        dialog.cancel();
                    }
                }, 2000);

            }
        });

        nativeAndroid.setExternalInterface("doRecreate", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String message) {
                SDKLog.d(TAG,"doRecreate ");

                // Recreating the activity runs onCreate again, which builds a new engine, dialog
                // and timer.
                recreate();

            }
        });

        nativeAndroid.setExternalInterface("doReady", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String message) {
                SDKLog.d(TAG,"doReady");

                sendScreenInfo();

            }
        });

    }


    /**
     * Cancels any earlier timer first, so at most one tick task runs; currentProgress is not
     * reset, so a restart continues from its current value.
     */
    private void startTimeTask() {
        stopTimeTask();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ticks come on the Timer's own thread, so the dialog update is moved to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On the tick that finds 99 the timer stops itself, leaving the dialog at
                        // 99 until doCancelLoading closes it.
                        if (currentProgress < 99) {
                            currentProgress += 1;
                            dialog.setContent(currentProgress);
                        } else {
                            stopTimeTask();
                        }
                    }
                });
            }
        }, 0, 50);
    }

    private void stopTimeTask() {
        SDKLog.d(TAG, "stopTimeTask");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    /**
     * Called from the inventory listener once billing is ready; starts the Play purchase for the
     * product ID and payload stored in Config by the order step.
     */
    public void toBuyGooglepay() {
        SDKLog.i(TAG, "开始购买");

        String payload = Config.getInstance().getmPayInfo().getDeveloperPayload();

        SDKLog.d(TAG, "GGpayload :   " + payload);

        try {
            mHelper.launchPurchaseFlow(this, Config.getInstance().getmPayInfo().getPurchaseId(), RC_REQUEST,
                    mPurchaseFinishedListener, payload);
        } catch (Exception e) {
            // Any failure to launch is turned into mHandler message 1, which shows a fixed toast.
            Message msg = new Message();
            msg.what = 1;
            mHandler.sendMessage(msg);


        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Share results are forwarded first, so they are handled even when no billing helper
        // exists.
        callbackManager.onActivityResult(requestCode,resultCode,data);

        // Without a helper no payment has started, so nothing below applies.
        if (mHelper == null) return;

        // A cancelled purchase with no data shows the two concatenated cant-pay strings instead of
        // being passed to the helper.
        if(requestCode==RC_REQUEST&&resultCode==RESULT_CANCELED&&data==null){
            Toast.makeText(this, getResources().getString(Config.getStringByName("gm_cant_pay_title"))+
                    getResources().getString(Config.getStringByName("gm_cant_pay_info")), Toast.LENGTH_LONG).show();
        }else {
            try {
                // Results that IabHelper does not claim are passed to super once more.
                if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    SDKLog.i("MyLog1", "onActivityResult handled by IABUtil.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (requestCode == RC_REQUEST) {
                // The purchase JSON and signature are read straight from the result extras;
                // RESPONSE_CODE defaults to 0 when absent.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                SDKLog.i(TAG, "responseCode：： " + responseCode);
                SDKLog.i(TAG, "purchaseData：： " + purchaseData);
                SDKLog.i(TAG, "dataSignature：： " + dataSignature);

                if (resultCode == RESULT_OK) {

                    try {


                        // 提交数据至我们自己服务器 发送支付成功信息
                        PayInfoOrder.doPaySucc(responseCode, purchaseData, dataSignature,
                                Config.getInstance().getmPayInfo().getPurchaseId(), Config.getInstance().getmPurchase());
                        SDKLog.e(TAG, "doPaySucc... "+PayInfoOrder.doGetNotifyFailed().toString());
                        // The notify URL comes from the server order; the item is consumed only
                        // after this request succeeds, or after failure when the purchase is not
                        // in the failed-notify list.
                        GmHttpManager.doPostPaySucc(Config.getInstance().getmPayInfo().getNotify_url(), responseCode, purchaseData, dataSignature, new HttpRequestCallback() {
                            @Override
                            public void onSuccess(String t) {
                                // 通知成功后消耗商品
                                SDKLog.e(TAG, "ResultonSuccess    " + t);
                                // Marks the notification done before consuming the Purchase stored
                                // in Config by the inventory query or the purchase listener.
                                PayInfoOrder.doNotifySucc(purchaseData, dataSignature);

                                doConsumeFinish(Config.getInstance().getmPurchase(), mConsumeFinishedListener);

                            }
                            @Override
                            public void onFail(String t) {
                                SDKLog.e(TAG, "ResultonFail    " + t);

                                // A position other than -1 means the product ID is still in the
                                // failed-notify list, so PayFailedService is started to resubmit
                                // it.
                                if(PayInfoOrder.dogetNotifyFailedPosition(Config.getInstance().getmPayInfo().getPurchaseId())!=-1) {
                                    // 存储后开启service，定时重新提交
                                    Intent intent = new Intent(GMSDK.getActivity(),PayFailedService.class);
                                    startService(intent);
                                }else {
                                    PayInfoOrder.doNotifySucc(purchaseData, dataSignature);
                                    doConsumeFinish(Config.getInstance().getmPurchase(), mConsumeFinishedListener);
                                }
                            }
                        });


                        SDKLog.i(TAG, "You have bought the " + new JSONObject(purchaseData).getString("productId") + ". Excellent choice,adventurer!");
                    } catch (JSONException e) {
                        // A JSONException in this block reports code 202 with pay failed through
                        // CallBackManager.
                        CallBackManager.makeCallBack(202, "pay failed");
                        SDKLog.i(TAG, "Failed to parse purchase data.");
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Posts to the main looper so consumeAsync runs on the main thread even when called from an
     * HTTP callback; if another helper operation is in progress the item is not consumed and only
     * a log is written.
     */
    private void doConsumeFinish(final Purchase purchase, final IabHelper.OnConsumeFinishedListener ConsumeFinishedListener) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    mHelper.consumeAsync(purchase, ConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error consuming gas. Another async operation in progress.");
                }
            }
        });
    }

    /**
     * Each call makes a fresh IabHelper with the license key, so each payment repeats setup,
     * inventory query and purchase in that order.
     */
    public void initBilling() {
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.i(TAG, "初始化完成.");
                if (!result.isSuccess()) {
                    Log.e(TAG, "Problem setting up in-app billing:初始化失败 " + result);
                    return;
                }
                iap_is_ok = true;
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    return;
                }
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.i(TAG, "Google初始化成功.");
                if (iap_is_ok) {
                    try {
                        // 初始化查询
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i(TAG, "Google Play初始化失败,当前无法进行支付，请确定您所在地区支持Google Play支付或重启游戏再试！");
                    return;
                }
            }
        });
    }

    /**
     * On success it stores any existing Purchase of the current product in Config, so an
     * unconsumed earlier purchase can still be consumed, and then starts the purchase; on failure
     * nothing is launched.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            SDKLog.i(TAG, "查询库存完成.");
            if (mHelper == null)
                return;

            // Is it a failure?
            if (result.isFailure()) {
                SDKLog.e(TAG, "查询库存失败: " + result);
                SDKLog.e(TAG, "查询库存失败: getPurchaseId" + Config.getInstance().getmPayInfo().getPurchaseId());
            } else {
                SDKLog.i(TAG, "查询库存成功." + result);

                // The lookup uses the product ID from the current order; other owned products are
                // ignored.
                if (inventory.getPurchase(Config.getInstance().getmPayInfo().getPurchaseId()) != null) {
                    Config.getInstance().setmPurchase(inventory.getPurchase(Config.getInstance().getmPayInfo().getPurchaseId()));
                }

                SDKLog.i(TAG, "初始库存查询完成；启用主用户界面.");
                toBuyGooglepay();
            }
        }
    };

    /**
     * On failure with response 7 or -1003 it tries to settle an earlier purchase; on success it
     * reports analytics, returns the payload to the game and stores the Purchase for later
     * consumption.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            SDKLog.i(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (mHelper == null) return;

            if (result.isFailure()) {
                if (result.getResponse() == 7 || result.getResponse() == -1003) { //商品已经被拥有了
                    ToastHelper.toast(OverSeaGameActivity.this, getResources().getString(Config.getStringByName("gm_pay_coming")));
                    SDKLog.d(TAG, "商品未消耗");


                    // Recovery runs only without a purchase object: with no failed-notify entry
                    // the stored Purchase is consumed, otherwise the saved purchase data is sent
                    // to the server again.
                    if (purchase == null) {
                        List<PayNotify> payNotifyList = PayInfoOrder.doGetNotifyFailed();
                        SDKLog.d(TAG, "payNotifyList.size :   " + payNotifyList.size());

                        if(PayInfoOrder.dogetNotifyFailedPosition(Config.getInstance().getmPayInfo().getPurchaseId())==-1){
                            doConsumeFinish(Config.getInstance().getmPurchase(), mConsumeFinishedListener);
                        }else {
                            PayNotify payNotify = payNotifyList.get(PayInfoOrder.dogetNotifyFailedPosition(Config.getInstance().getmPayInfo().getPurchaseId()));
                            // The saved entry is resent only when its product ID matches the
                            // current order.
                            if(payNotify.getPurchaseId().equals(Config.getInstance().getmPayInfo().getPurchaseId())) {
                                GmHttpManager.doPostPaySucc(Config.getInstance().getmPayInfo().getNotify_url(), payNotify.getResponseCode(), payNotify.getPurchaseData(), payNotify.getDataSignature(), new HttpRequestCallback() {
                                    @Override
                                    public void onSuccess(String t) {
                                        // 重新通知成功后消耗商品
                                        SDKLog.e(TAG, "购买完成onSuccess    " + t);
                                        PayInfoOrder.doNotifySucc(payNotify.getPurchaseData(), payNotify.getDataSignature());

                                        doConsumeFinish(Config.getInstance().getmPurchase(), mConsumeFinishedListener);

                                    }

                                    @Override
                                    public void onFail(String t) {
                                        SDKLog.e(TAG, "购买完成onFail    " + t);


                                        // As in onActivityResult, a still-listed product starts
                                        // PayFailedService and an unlisted one is consumed.
                                        if(PayInfoOrder.dogetNotifyFailedPosition(Config.getInstance().getmPayInfo().getPurchaseId())!=-1) {
                                            // 存储后开启service，定时重新提交
                                            Intent intent = new Intent(GMSDK.getActivity(),PayFailedService.class);
                                            startService(intent);
                                        }else {
                                            doConsumeFinish(Config.getInstance().getmPurchase(), mConsumeFinishedListener);

                                        }

                                    }
                                });
                            }
                        }
                    }
                }
                // Every failure path logs and returns, so no success events or callbacks follow.
                Log.e(TAG, "Error purchasing: " + result);
                return;
            }

            // Response 0 is the success case; the steps below run only for it.
            if (result.getResponse() == 0) {


                SDKLog.i("MyLog2", "购买完成.");

                Map<String, Object> afValues = new HashMap<String, Object>();
                // Revenue is the order's price string, reported with currency fixed to USD.
                afValues.put("af_revenue", Config.getInstance().getOrderInfo().getCoins());
                afValues.put("af_content_type", Config.getInstance().getOrderInfo().getProductName());
                afValues.put("af_content_id",purchase.getSku());
                afValues.put("af_currency", "USD");
                AppsFlyerLib.getInstance().trackEvent(OverSeaGameActivity.this, "af_purchase", afValues);

                // A pay stage of 0 sends no stage event; values matching none of the four
                // constants send none either.
                if(Config.getInstance().getOrderInfo().getPaystage()!=0) {



                    switch (Config.getInstance().getOrderInfo().getPaystage()){
                        case PAY_STAGE_ONE:
                            Map<String, Object> afValues1 = new HashMap<String, Object>();
                            afValues1.put("af_success","SUCCESS");
                            AppsFlyerLib.getInstance().trackEvent(OverSeaGameActivity.this, AF_PAY_STAGE_ONE, afValues1);
                            GmHttpManager.logClickEvent(AF_PAY_STAGE_ONE);
                           break;
                        case PAY_STAGE_TWO:
                            Map<String, Object> afValues2 = new HashMap<String, Object>();
                            afValues2.put("af_success","SUCCESS");
                            AppsFlyerLib.getInstance().trackEvent(OverSeaGameActivity.this, AF_PAY_STAGE_TWO, afValues2);
                            GmHttpManager.logClickEvent(AF_PAY_STAGE_TWO);
                            break;
                        case PAY_STAGE_THREE:
                            Map<String, Object> afValues3 = new HashMap<String, Object>();
                            afValues3.put("af_success","SUCCESS");
                            AppsFlyerLib.getInstance().trackEvent(OverSeaGameActivity.this, AF_PAY_STAGE_THREE, afValues3);
                            GmHttpManager.logClickEvent(AF_PAY_STAGE_THREE);
                            break;
                        case PAY_STAGE_FOUR:
                            Map<String, Object> afValues4 = new HashMap<String, Object>();
                            afValues4.put("af_success","SUCCESS");
                            AppsFlyerLib.getInstance().trackEvent(OverSeaGameActivity.this, AF_PAY_STAGE_FOUR, afValues4);
                            GmHttpManager.logClickEvent(AF_PAY_STAGE_FOUR);
                            break;
                    }
                }

                // Code 200 with the purchase's developer payload tells the SDK listener the
                // payment succeeded.
                CallBackManager.makeCallBack(200, purchase.getDeveloperPayload());


                SDKLog.e(TAG, "xxx2222222");
                SDKLog.e(TAG, purchase.getOriginalJson());

                // Only a purchase whose SKU matches the current order's product ID replaces the
                // Purchase later consumed.
                if (purchase.getSku().equals(Config.getInstance().getmPayInfo().getPurchaseId())) {
                    SDKLog.i(TAG, "购买的是:" + purchase.getSku());
                    SDKLog.e(TAG, "setmPurchase + " + purchase);
                    Config.getInstance().setmPurchase(purchase);
                }
            }
        }
    };

    /**
     * Only logs the consume outcome; it stops early when the helper has been disposed.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            SDKLog.i(TAG, "消耗完。购买（Purchase）： " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                // 成功后状态
                SDKLog.i(TAG, "消费成功。Provisioning.");
            } else {
                // handle error
                SDKLog.e(TAG, "Error while consuming: " + result);
            }

        }
    };

    /**
     * Created with the looper of the thread that builds the activity; message 1 is the launch
     * failure toast, message 2 shows the string in msg.obj.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Toast.makeText(OverSeaGameActivity.this, "无法完成谷歌支付", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    ToastHelper.toast(GMSDK.getActivity(), (String) msg.obj);
                    break;
            }
        }
    };



    /**
     * Returns, in order, each SKU from the Google list that the file list lacks; for Google [a, b,
     * c] and file [b] the result is [a, c], and duplicates are kept.
     */
    public static List<String> needDeleteInGoogle(List<String> googleskulist, List<String> fileskulist) {
        List<String> skusWeNeedDelete = new ArrayList<>();
        for (String sku : googleskulist) {
            if (!fileskulist.contains(sku)) {
                skusWeNeedDelete.add(sku);
                SDKLog.e(TAG,"googleskulist里没有的是==>"+sku);
            }
        }
        return skusWeNeedDelete;
    }

    /**
     * Mirror of needDeleteInGoogle: SKUs in the file list absent from the Google list, for example
     * file [b, d] and Google [b] give [d].
     */
    public static List<String> needDeleteInFile(List<String> googleskulist, List<String> fileskulist) {
        List<String> skusWeNeedDelete = new ArrayList<>();
        for (String sku : fileskulist) {
            if (!googleskulist.contains(sku)) {
                skusWeNeedDelete.add(sku);
                SDKLog.e(TAG,"fileskulist里没有的是==>"+sku);
            }
        }
        return skusWeNeedDelete;
    }




    /**
     * Maps each PayNotify to its purchase ID, keeping list order and duplicates.
     */
    private List<String> findSkuFromFile(List<PayNotify> payNotifyList){
        List<String> skuFromFileList = new ArrayList<>();
        for (int i = 0; i < payNotifyList.size(); i++) {
            skuFromFileList.add(payNotifyList.get(i).getPurchaseId());
        }
        return skuFromFileList;
    }

    /**
     * For every match returns the index within skuFromfile; skuFile [a] against skuFromfile [a, b,
     * a] gives [0, 2].
     */
    private List<Integer> deleteSkuFromFile(List<String> skuFile, List<String> skuFromfile){
        List<Integer> deleteInIndex = new ArrayList<>();
        for (int i = 0; i < skuFile.size(); i++) {
            String fileSku = skuFile.get(i);
            for (int j = 0; j < skuFromfile.size(); j++) {
                if(fileSku.equals(skuFromfile.get(j))){
                    deleteInIndex.add(j);
                }
            }
        }
        return deleteInIndex;
    }

    /**
     * Gathers the indices in skuExistInGoogle that match any file SKU, then adds those entries in
     * reverse order of discovery; file [x, y] with Google [y, x] gives indices [1, 0] and the
     * result [y, x].
     */
    private List<String> xiaofeiSkuFromGoogle(List<String> skuFromFile, List<String> skuExistInGoogle){

        List<String> xiaofeiSkuFromGoogleList = new ArrayList<>();
        List<Integer> deleteInGoogleIndex = new ArrayList<>();
        for (int i = 0; i < skuFromFile.size(); i++) {
            String fileSku = skuFromFile.get(i);
            for (int j = 0; j < skuExistInGoogle.size(); j++) {
                if(fileSku.equals(skuExistInGoogle.get(j))){
                    deleteInGoogleIndex.add(j);
                }
            }
        }
        for (int i = deleteInGoogleIndex.size()-1; i >= 0; i--) {
            xiaofeiSkuFromGoogleList.add(skuExistInGoogle.get(deleteInGoogleIndex.get(i)));
        }
        return xiaofeiSkuFromGoogleList;
    }

    @Override
    public void onBackPressed() {
        // A new exit dialog is built on each back press; only the latest is kept for onDestroy.
        gameExitDialog = new GameExitDialog(this);
        gameExitDialog.show();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(gameExitDialog!=null){
            gameExitDialog.cancel();
            gameExitDialog = null;
        }
        if (mHelper != null) {
            try {
                // Exceptions from dispose are printed and ignored, so mHelper is always nulled
                // afterwards, which makes pending billing listeners return early.
                mHelper.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mHelper = null;
    }


}
