/*
 * One immutable pay notification as PayInfoOrder stores it: the purchase id, Play's response code,
 * and the signed purchase JSON with its signature. The JSON and signature together identify it for
 * removal.
 */
package com.gm.wzsgdcz.sdk.model;

public class PayNotify {

    private final String purchaseId;
    private final int responseCode;
    private final String purchaseData;
    private final String dataSignature;

    public PayNotify(String purchaseId, int responseCode, String purchaseData, String dataSignature) {
        this.purchaseId = purchaseId;
        this.responseCode = responseCode;
        this.purchaseData = purchaseData;
        this.dataSignature = dataSignature;
    }

    public String getPurchaseId() { return purchaseId; }

    public int getResponseCode() { return responseCode; }

    public String getPurchaseData() { return purchaseData; }

    public String getDataSignature() { return dataSignature; }
}
