// Stand-in for the app's Google Play billing helper, which talks to the Play Store (not rebuilt).
// The store answers unpaid unless a test calls setPaidForTests(true). All state is static here.
package com.pelratro.klistpro.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /** The billing service: consumes a bought token. */
    public static class BillingService {
        public int consumePurchase(int apiVersion, String packageName, String token) throws RemoteException {
            return consume(token) ? 0 : ITEM_NOT_OWNED;
        }
    }

    private static final int ITEM_NOT_OWNED = 8;

    private static boolean sPaid;
    private static int sLastId;
    // Tokens bought and not consumed yet
    private static final Set<String> sOwned = new HashSet<String>();

    /** For tests only: makes the store answer purchases as paid (true) or unpaid (false). */
    public static synchronized void setPaidForTests(boolean paid) {
        sPaid = paid;
    }

    private static synchronized boolean consume(String token) {
        return sOwned.remove(token);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Reports success at once on the caller's thread. The real helper first binds the Play billing
     * service.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public BillingService getService() {
        return new BillingService();
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    QueryInventoryFinishedListener listener) {
        Inventory inv = new Inventory();
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                // Every requested sku gets the same fixed price here.
                inv.addSkuDetails(sku, new SkuDetails("$0.99"));
            }
        }
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv);
    }

    /**
     * Finishes at once without opening the Play purchase screen. With sPaid false it reports
     * response 1 and a null purchase. Otherwise it reports a new owned purchase whose order and
     * token are numbered from sLastId.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) {
        Purchase purchase = null;
        synchronized (IabHelper.class) {
            if (sPaid) {
                sLastId++;
                purchase = new Purchase(sku, "order-" + sLastId, "token-" + sLastId);
                sOwned.add(purchase.getToken());
            }
        }
        if (purchase != null) {
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(1, "User canceled."), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchases finish at once in launchPurchaseFlow; there is never a pending result.
        return false;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        if (consume(purchase.getToken())) {
            listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
        } else {
            listener.onConsumeFinished(purchase, new IabResult(ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku()));
        }
    }

    public void dispose() {
    }
}
