/*
 * Keeps the list of pay notifications as a JSON array in SharedPreferences under one key.
 * doPaySucc appends one, doNotifySucc drops the ones that match, and doGetNotifyFailed reads the
 * list back for PayFailedService to post again. Each change reads the whole list, edits it and
 * writes it back. Every call goes through GMSDK's activity, so GMSDK.init must have run first.
 */
package com.gm.wzsgdcz.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.gm.wzsgdcz.sdk.GMSDK;
import com.gm.wzsgdcz.sdk.googleutil.Purchase;
import com.gm.wzsgdcz.sdk.model.PayNotify;
import com.gm88.gmutils.SDKLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The pay notifications the GM server has not confirmed yet, kept in the game activity's SharedPreferences. */
public class PayInfoOrder {

    private static final String TAG = "PayInfoOrder";
    private static final String PREFS = "gm_pay_notify";
    private static final String KEY = "notify_failed";

    public static void doPaySucc(int responseCode, String purchaseData, String dataSignature, String purchaseId, Purchase purchase) {
        // There is no duplicate check: two calls with the same purchase store two entries, and
        // doNotifySucc removes both together.
        List<PayNotify> list = doGetNotifyFailed();
        list.add(new PayNotify(purchaseId, responseCode, purchaseData, dataSignature));
        save(list);
    }

    public static void doNotifySucc(String purchaseData, String dataSignature) {
        List<PayNotify> list = doGetNotifyFailed();
        for (Iterator<PayNotify> it = list.iterator(); it.hasNext(); ) {
            PayNotify payNotify = it.next();
            // Matches on purchase data and signature together, not on purchaseId; TextUtils.equals
            // treats two nulls as equal.
            if (TextUtils.equals(payNotify.getPurchaseData(), purchaseData) && TextUtils.equals(payNotify.getDataSignature(), dataSignature)) {
                it.remove();
            }
        }
        save(list);
    }

    public static List<PayNotify> doGetNotifyFailed() {
        List<PayNotify> list = new ArrayList<>();
        try {
            // An empty store reads as "[]" and gives an empty list. A corrupt entry stops the read
            // there, and the entries parsed so far are returned.
            JSONArray array = new JSONArray(prefs().getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                list.add(new PayNotify(o.getString("purchaseId"), o.getInt("responseCode"), o.optString("purchaseData"), o.optString("dataSignature")));
            }
        } catch (JSONException e) {
            SDKLog.e(TAG, "doGetNotifyFailed " + e);
        }
        return list;
    }

    public static int dogetNotifyFailedPosition(String purchaseId) {
        List<PayNotify> list = doGetNotifyFailed();
        for (int i = 0; i < list.size(); i++) {
            // Returns the index of the first match in a freshly read list, or -1 when none
            // matches.
            if (list.get(i).getPurchaseId().equals(purchaseId)) {
                return i;
            }
        }
        return -1;
    }

    private static void save(List<PayNotify> list) {
        JSONArray array = new JSONArray();
        try {
            for (PayNotify payNotify : list) {
                array.put(new JSONObject().put("purchaseId", payNotify.getPurchaseId()).put("responseCode", payNotify.getResponseCode())
                        .put("purchaseData", payNotify.getPurchaseData()).put("dataSignature", payNotify.getDataSignature()));
            }
        } catch (JSONException e) {
            SDKLog.e(TAG, "save " + e);
        }
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a read right after this sees the new list.
        prefs().edit().putString(KEY, array.toString()).apply();
    }

    private static SharedPreferences prefs() {
        return GMSDK.getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
