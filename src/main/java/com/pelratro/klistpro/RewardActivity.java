/*
 * Lets the user earn hearts, shown in a counter at the top, by watching video ads from three ad
 * networks or by buying an in-app product. Each source adds hearts through HeartUtil: 15 when a
 * Chartboost rewarded video is displayed, the AdColony reward's amount, 5 when the AdMob
 * interstitial closes, and 100 for a consumed purchase. The counter follows HeartChanged events
 * from the bus. A purchase's token is saved before it is consumed, so onStart can retry a
 * consumption that did not complete. Billing setup is followed by an inventory query that shows
 * the buy button with its price.
 */
package com.pelratro.klistpro;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.pelratro.klistpro.events.BuySuccessEvent;
import com.pelratro.klistpro.events.HeartChanged;
import com.pelratro.klistpro.utils.billing.IabHelper;
import com.pelratro.klistpro.utils.billing.IabResult;
import com.pelratro.klistpro.utils.billing.Inventory;
import com.pelratro.klistpro.utils.billing.Purchase;

import java.util.Arrays;

public class RewardActivity extends ActionBarActivity implements View.OnClickListener,
        IabHelper.OnIabSetupFinishedListener, AdColonyAdAvailabilityListener, AdColonyV4VCListener,
        IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener, IabHelper.QueryInventoryFinishedListener {

    private static final String TAG = "RewardActivity";
    /**
     * Passed to the purchase flow and handed back through onActivityResult.
     */
    private static final int BUYING_REQUEST_CODE = 1001;

    private Toolbar mToolbar;
    private RelativeLayout mChartBoostVideoAds;
    private RelativeLayout mAdColonyVideoAds;
    private TextView mTxtHeart;
    private IabHelper mHelper;
    private InterstitialAd interstitial;
    private RelativeLayout mAdmobVideoAds;
    private RelativeLayout mInapPurchase;

    /**
     * Rewarded video for the configured zone, checked for readiness on each tap.
     */
    private AdColonyV4VCAd adColonyV4VCAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkAndLockRotation();
        setContentView(R.layout.activity_reward);
        // Chartboost is started here and told of each lifecycle step the activity passes through
        // below.
        Chartboost.startWithAppId(this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
        Chartboost.onCreate(this);
        mTxtHeart = (TextView) findViewById(R.id.txtHeart);
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.reward_screen);
        mChartBoostVideoAds = (RelativeLayout) findViewById(R.id.btnChartBoostAds);
        mChartBoostVideoAds.setOnClickListener(this);
        mAdColonyVideoAds = (RelativeLayout) findViewById(R.id.btnAdcolonyAds);
        mAdColonyVideoAds.setOnClickListener(this);
        mAdmobVideoAds = (RelativeLayout) findViewById(R.id.btnAdModAds);
        mAdmobVideoAds.setOnClickListener(this);
        mInapPurchase = (RelativeLayout) findViewById(R.id.btnInapp);
        mInapPurchase.setOnClickListener(this);
        AppMain.getEventBus().register(this);

        // Loaded as soon as the screen opens so it can be shown on tap; five hearts are granted
        // when the user closes it.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.admob_video_id));
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                HeartUtil.getInstance().increase(5);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);

        // AdColony configuration and the billing helper are created only on a fresh start, not
        // when restored from a saved state.
        if (savedInstanceState == null) {
            AdColony.configure(this, "KList Pro 2.0", "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
            mHelper = new IabHelper(this, AppConfig.getInApKey());
        }

        adColonyV4VCAd = new AdColonyV4VCAd("YOUR_ADCOLONY_ZONE_ID");
        // This activity receives availability changes, which show or hide the AdColony button, and
        // the rewards.
        AdColony.addAdAvailabilityListener(this);
        AdColony.addV4VCListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    @Override
    public void onClick(View view) {
        // Caches then asks to show the rewarded video at the Default location; the hearts come
        // through the delegate set in onStart.
        if (view.getId() == R.id.btnChartBoostAds) {
            Chartboost.cacheRewardedVideo("Default");
            Chartboost.showRewardedVideo("Default");
        } else if (view.getId() == R.id.btnAdcolonyAds) {
            // Taps on the AdColony and AdMob buttons show a toast when no ad is ready.
            if (adColonyV4VCAd.isReady()) {
                adColonyV4VCAd.show();
            } else {
                Toast.makeText(this, "No video available", Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId() == R.id.btnAdModAds) {
            if (interstitial.isLoaded()) {
                interstitial.show();
            } else {
                Toast.makeText(this, "No video available", Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId() == R.id.btnInapp) {
            buyInAppProduct();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Chartboost.onStart(this);
        Chartboost.cacheRewardedVideo("Default");
        // The delegate is replaced on every start; hearts are added as soon as the rewarded video
        // is displayed.
        Chartboost.setDelegate(new ChartboostDelegate() {

            @Override
            public void didDisplayRewardedVideo(String location) {
                HeartUtil.getInstance().increase(15);
                super.didDisplayRewardedVideo(location);
            }

            @Override
            public void didCacheRewardedVideo(String location) {
                Log.d(TAG, "Cached");
            }

            @Override
            public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
                Log.d(TAG, "Error " + error.toString());
            }
        });
        // Set from HeartUtil on start; HeartChanged events keep it current afterwards.
        mTxtHeart.setText("\u2665 " + HeartUtil.getInstance().getHeart());
        try {
            mHelper.startSetup(this);
            // Consume a purchase whose token was saved but not consumed yet
            final String dataSignature = AppMain.getInstance().readSharedSetting("INAPP_DATA_SIGNATURE", null);
            if (dataSignature != null && !dataSignature.isEmpty()) {
                // Calls the billing service with API version 3; a response of 0 means the consume
                // succeeded, after which 100 hearts are added and the token removed so it is not
                // consumed again.
                int result = mHelper.getService().consumePurchase(3, this.getPackageName(), dataSignature);
                if (result == 0) {
                    HeartUtil.getInstance().increase(100);
                    AppMain.getInstance().deleteSharedSetting("INAPP_DATA_SIGNATURE");
                    Toast.makeText(this, R.string.thank_for_buying, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.failed_to_consume_product, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Chartboost.onResume(this);
        AdColony.resume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Chartboost.onPause(this);
        AdColony.pause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Chartboost.onStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppMain.getEventBus().unregister(this);
        Chartboost.onDestroy(this);
        // The helper is released and cleared on destroy.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        // Only a successful setup queries the product, which in turn can show the buy button.
        if (!result.isSuccess()) {
            Log.d(TAG, "Problem setting up In-app Billing: " + result);
        } else {
            getInAppProductDetails();
            Log.d(TAG, "IN APP OK");
        }
    }

    private void checkAndLockRotation() {
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

    /**
     * True while any Chartboost view is on screen, taken as the sign that a video is playing.
     */
    private boolean isVideoPlaying() {
        return Chartboost.isAnyViewVisible();
    }

    @Override
    public void onBackPressed() {
        // Back is refused with a toast while a video shows; otherwise the activity finishes with a
        // fade and implode transition, logging any failure to Crashlytics.
        if (!isVideoPlaying()) {
            finish();
            try {
                overridePendingTransition(R.anim.abc_fade_in, R.anim.implode);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        } else {
            Toast.makeText(this, "Please wait until video completed", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAdColonyAdAvailabilityChange(final boolean available, String s) {
        // Views must be changed on the UI thread, so the update is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (available) {
                    mAdColonyVideoAds.setVisibility(View.VISIBLE);
                } else {
                    mAdColonyVideoAds.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward adColonyV4VCReward) {
        // Adds whatever amount the AdColony reward carries.
        HeartUtil.getInstance().increase(adColonyV4VCReward.amount());
    }

    /**
     * The bus event carries the new heart total.
     */
    public void onEvent(HeartChanged heartChanged) {
        if (mTxtHeart != null) {
            mTxtHeart.setText("\u2665 " + heartChanged.value);
        }
    }

    /**
     * Queries the single product reward_100_3; the true flag asks for its details, which the price
     * label needs.
     */
    protected void getInAppProductDetails() {
        mHelper.queryInventoryAsync(true, Arrays.asList("reward_100_3"), this);
    }

    protected void buyInAppProduct() {
        Log.d(TAG, "START BUYING");
        try {
            // The result comes back through onActivityResult and then onIabPurchaseFinished.
            mHelper.launchPurchaseFlow(this, "reward_100_3", BUYING_REQUEST_CODE, this);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Every result goes to the billing helper so the purchase flow can complete.
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        if (result.isSuccess()) {
            // The token is saved before consuming, so if consumption does not finish, onStart
            // retries it with this token.
            AppMain.getInstance().saveSharedSetting("INAPP_DATA_SIGNATURE", info.getToken());
            mHelper.consumeAsync(info, this);
        } else {
            Toast.makeText(this, R.string.failed_to_buy, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        // A successful consume grants 100 hearts, clears the saved token so onStart will not
        // consume it again, records the order id and posts BuySuccessEvent; on failure the token
        // stays saved.
        if (result.isSuccess()) {
            HeartUtil.getInstance().increase(100);
            AppMain.getInstance().deleteSharedSetting("INAPP_DATA_SIGNATURE");
            HeartUtil.getInstance().markUserBoughtHeart(purchase.getOrderId());
            AppMain.getEventBus().post(new BuySuccessEvent());
            Toast.makeText(this, R.string.thank_for_buying, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.failed_to_consume_product, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        // The buy button appears only after a successful query, labelled with the product's price
        // from the inventory.
        if (result.isSuccess()) {
            mInapPurchase.setVisibility(View.VISIBLE);
            TextView price = (TextView) mInapPurchase.findViewById(R.id.btnInappText);
            price.setText(getString(R.string.buy_heart_label_dynamic, inv.getSkuDetails("reward_100_3").getPrice()));
        }
    }
}
