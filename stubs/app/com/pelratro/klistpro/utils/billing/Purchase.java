// Stand-in for the app's Google Play billing purchase (Play billing is not rebuilt).
package com.pelratro.klistpro.utils.billing;

public class Purchase {

    private final String mSku;
    private final String mOrderId;
    private final String mToken;

    public Purchase(String sku, String orderId, String token) {
        mSku = sku;
        mOrderId = orderId;
        mToken = token;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getToken() {
        return mToken;
    }
}
