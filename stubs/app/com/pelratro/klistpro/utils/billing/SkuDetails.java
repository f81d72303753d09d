// Stand-in for the app's Google Play billing product details (Play billing is not rebuilt).
package com.pelratro.klistpro.utils.billing;

public class SkuDetails {

    private final String mPrice;

    public SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
