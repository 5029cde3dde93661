/*
 * Mutable holder for the current order's coins, product name, pay stage and developer info, kept
 * in Config; developerinfo has a setter but no getter.
 */
package com.gm.wzsgdcz.sdk.model;

public class OrderInfo {

    private String coins;
    private String developerinfo;
    private String productName;
    private int paystage;

    public String getCoins() { return coins; }
    public void setCoins(String coins) { this.coins = coins; }

    public void setDeveloperinfo(String developerinfo) { this.developerinfo = developerinfo; }

    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }

    public int getPaystage() { return paystage; }
    public void setPaystage(int paystage) { this.paystage = paystage; }
}
