// Stand-in for the AdColony reward (com.jirbo.adcolony.AdColonyV4VCReward).
package com.jirbo.adcolony;

public class AdColonyV4VCReward {

    private final int mAmount;

    public AdColonyV4VCReward(int amount) {
        mAmount = amount;
    }

    public int amount() {
        return mAmount;
    }
}
