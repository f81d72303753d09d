/*
 * Robolectric tests of hearts and the reward screen. They cover running out of hearts, the ad
 * buttons when no video is available, and purchases through IabHelper's paid switch for tests.
 * They also cover a saved purchase token being consumed or kept when the reward screen starts,
 * HeartChanged events, and whether banners load. TOKEN is the shared-setting key under which a
 * purchase token is stored. The After method sets the paid switch back to false so each test
 * starts unpaid. banners() counts "Ads" log lines that begin with "Banner" to tell whether a
 * banner was requested.
 */
package com.pelratro.klistpro;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.pelratro.klistpro.events.HeartChanged;
import com.pelratro.klistpro.fragments.HomeFragment;
import com.pelratro.klistpro.fragments.SongFragment;
import com.pelratro.klistpro.utils.billing.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RewardTest extends AppTestBase {
    private static final String TOKEN = "INAPP_DATA_SIGNATURE";

    /**
     * Event-bus listener that records each HeartChanged value in order.
     */
    public static class Hearts {
        public final List<Integer> values = new ArrayList<>();

        public void onEvent(HeartChanged e) {
            values.add(e.value);
        }
    }

    @After
    public void unpaid() {
        IabHelper.setPaidForTests(false);
    }

    private static HeartUtil hearts() {
        return HeartUtil.getInstance();
    }

    private static long banners() {
        return ShadowLog.getLogsForTag("Ads").stream().filter(l -> l.msg.startsWith("Banner")).count();
    }

    @Test
    public void withoutHeartsADownloadOpensTheRewardScreen() throws Exception {
        MainActivity activity = startApp();
        // Decreasing by the current count leaves 0 hearts, so the download tap must open
        // RewardActivity instead.
        hearts().decrease(hearts().getHeart());
        ListView list = (ListView) fragment(activity, SongFragment.class).getView().findViewById(R.id.songList);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDownload).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RewardActivity.class.getName(), intent.getComponent().getClassName());

        RewardActivity reward = Robolectric.buildActivity(RewardActivity.class, intent).setup().get();
        // txtHeart shows a heart sign and the count, and updates while the screen is open.
        assertEquals("\u2665 0", text(reward, R.id.txtHeart));
        hearts().increase(2);
        assertEquals("\u2665 2", text(reward, R.id.txtHeart));
        reward.findViewById(R.id.btnAdcolonyAds).performClick();
        assertEquals("No video available", ShadowToast.getTextOfLatestToast());
        // Clearing the toasts makes the next check see only the second button's toast.
        ShadowToast.reset();
        reward.findViewById(R.id.btnAdModAds).performClick();
        assertEquals("No video available", ShadowToast.getTextOfLatestToast());
        assertEquals("Buy 100 hearts for $0.99", text(reward, R.id.btnInappText));
        // Unpaid, the purchase fails: hearts stay at 2 and ads stay on.
        reward.findViewById(R.id.btnInapp).performClick();
        assertEquals(app.getString(R.string.failed_to_buy), ShadowToast.getTextOfLatestToast());
        assertEquals(2, hearts().getHeart());
        assertTrue(AppMain.getInstance().isShouldShowAds());
    }

    @Test
    public void aPaidPurchaseAddsHeartsAndEndsTheAds() throws Exception {
        MainActivity activity = startApp();
        HomeFragment home = fragment(activity, HomeFragment.class);
        // The home banner is shown first so the purchase has something to hide.
        home.showAds();
        RewardActivity reward = Robolectric.buildActivity(RewardActivity.class).setup().get();
        int before = hearts().getHeart();
        IabHelper.setPaidForTests(true);
        reward.findViewById(R.id.btnInapp).performClick();

        assertEquals(before + 100, hearts().getHeart());
        assertEquals("\u2665 " + (before + 100), text(reward, R.id.txtHeart));
        assertFalse(AppMain.getInstance().isShouldShowAds());
        assertEquals(View.GONE, home.getView().findViewById(R.id.adView).getVisibility());
        // The token is removed once consumed.
        assertNull(AppMain.getInstance().readSharedSetting(TOKEN, null));
    }

    @Test
    public void aSavedTokenThatCannotBeConsumedStaysSaved() throws Exception {
        // A token the billing helper cannot consume shows failed_to_consume_product; it stays
        // saved and no hearts are added.
        AppMain.getInstance().saveSharedSetting(TOKEN, "token-lost");
        int before = hearts().getHeart();
        Robolectric.buildActivity(RewardActivity.class).setup();
        assertEquals(app.getString(R.string.failed_to_consume_product), ShadowToast.getTextOfLatestToast());
        assertEquals("token-lost", AppMain.getInstance().readSharedSetting(TOKEN, null));
        assertEquals(before, hearts().getHeart());
    }

    @Test
    public void aBoughtTokenLeftUnconsumedIsConsumedOnTheNextStart() throws Exception {
        IabHelper.setPaidForTests(true);
        // The listener only stores the token instead of consuming it, leaving a bought token
        // unconsumed for the next start.
        new IabHelper(app, AppConfig.getInApKey()).launchPurchaseFlow(null, "reward_100_3", 1,
                (result, purchase) -> AppMain.getInstance().saveSharedSetting(TOKEN, purchase.getToken()));
        int before = hearts().getHeart();
        // On its next start, RewardActivity consumes the stored token, adds 100 hearts and clears
        // the setting.
        Robolectric.buildActivity(RewardActivity.class).setup();
        assertEquals(app.getString(R.string.thank_for_buying), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 100, hearts().getHeart());
        assertNull(AppMain.getInstance().readSharedSetting(TOKEN, null));
    }

    @Test
    public void heartsPostTheirChangesAndBannersStopOnceBought() throws Exception {
        // The starting count equals the initial_hearts resource.
        assertEquals(app.getResources().getInteger(R.integer.initial_hearts), hearts().getHeart());
        Hearts posted = new Hearts();
        AppMain.getEventBus().register(posted);
        hearts().increase(2);
        // increase(2) posts initial+2; decrease(9) posts 0, and the count is asserted to be 0
        // rather than negative.
        hearts().decrease(9);
        assertEquals(Arrays.asList(app.getResources().getInteger(R.integer.initial_hearts) + 2, 0), posted.values);
        assertEquals(0, hearts().getHeart());

        startApp();
        // A normal start logs banner requests; after a purchase is marked and the log cleared, a
        // new start logs none.
        assertTrue(banners() > 0);
        hearts().markUserBoughtHeart("order-1");
        ShadowLog.clear();
        startApp();
        assertEquals(0, banners());
    }
}
