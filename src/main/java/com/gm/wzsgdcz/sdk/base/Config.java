/*
 * Holds the SDK's shared state in one eagerly created singleton: the game links, the share text,
 * the current order and pay info, and the last Google purchase. Each is set and read by whichever
 * code handles that step. The static lookups turn a resource name into its id through the activity
 * GMSDK keeps, so GMSDK.init must run before they are used.
 */
package com.gm.wzsgdcz.sdk.base;

import com.gm.wzsgdcz.sdk.GMSDK;
import com.gm.wzsgdcz.sdk.googleutil.Purchase;
import com.gm.wzsgdcz.sdk.model.Game;
import com.gm.wzsgdcz.sdk.model.OrderInfo;
import com.gm.wzsgdcz.sdk.model.Payinfo;

public class Config {

    private static final Config INSTANCE = new Config();

    private String share;
    private Game mGame;
    private OrderInfo orderInfo;
    private Payinfo mPayInfo;
    private Purchase mPurchase;

    public static Config getInstance() {
        return INSTANCE;
    }

    public static int getStringByName(String name) {
        return getIdByName(name, "string");
    }

    public static int getStyleByName(String name) {
        return getIdByName(name, "style");
    }

    /**
     * Returns 0 when the activity's package has no resource of that name and type, which is what
     * getIdentifier gives for a miss.
     */
    private static int getIdByName(String name, String type) {
        return GMSDK.getActivity().getResources().getIdentifier(name, type, GMSDK.getActivity().getPackageName());
    }

    public String getShare() { return share; }
    public void setShare(String share) { this.share = share; }

    public Game getmGame() { return mGame; }
    public void setmGame(Game mGame) { this.mGame = mGame; }

    public OrderInfo getOrderInfo() { return orderInfo; }
    public void setOrderInfo(OrderInfo orderInfo) { this.orderInfo = orderInfo; }

    public Payinfo getmPayInfo() { return mPayInfo; }
    public void setmPayInfo(Payinfo mPayInfo) { this.mPayInfo = mPayInfo; }

    public Purchase getmPurchase() { return mPurchase; }
    public void setmPurchase(Purchase mPurchase) { this.mPurchase = mPurchase; }
}
