// Stand-in for Google Play's billing service (billing is not rebuilt), bound in its place by the host. It answers
// unpaid: a purchase screen stays pending until a test's own call to pay() completes it, signed with a key of its
// own, which the app's purchase check refuses.
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String[]> owned = new LinkedHashMap<>(); // sku -> {data, token}
    private String pendingSku, pendingPayload;

    public PlayStore(Context context) { this.context = context; }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) { return 0; }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        ArrayList<String> data = new ArrayList<>();
        for (String[] purchase : owned.values()) data.add(purchase[0]);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", owned.containsKey(sku) ? 7 : 0);
        if (!owned.containsKey(sku)) {
            pendingSku = sku;
            pendingPayload = developerPayload;
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent("com.android.vending.billing.PURCHASE"),
                    PendingIntent.FLAG_IMMUTABLE));
        }
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> e : owned.entrySet()) {
            if (e.getValue()[1].equals(purchaseToken)) {
                owned.remove(e.getKey());
                return 0;
            }
        }
        return 8;
    }

    public synchronized boolean owns(String sku) { return owned.containsKey(sku); }

    /** A test's own call: the user pays on the pending purchase screen; returns what the screen hands back. */
    public synchronized Intent pay() throws Exception {
        String token = UUID.randomUUID().toString();
        String data = new JSONObject().put("orderId", "GPA." + token).put("productId", pendingSku)
                .put("developerPayload", pendingPayload).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(pendingSku, new String[]{data, token});
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }
}
