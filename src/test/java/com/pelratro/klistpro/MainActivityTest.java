/*
 * Robolectric tests of the main screen. They cover the first-start song database download, with
 * its mirror and failure paths, and restarting a cancelled download. They also cover song updates,
 * the search field's filter forms, banner visibility, event-bus cleanup of the tabs, the song
 * list's letter index and the contact-us dialog. Tests set static flags on StandInServers, or stop
 * them, before starting the app. They then assert on views, shared settings, toasts and the
 * records saved on those servers.
 */
package com.pelratro.klistpro;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelratro.klistpro.db.DBDownloadHelper;
import com.pelratro.klistpro.dialogs.ContactUsDialog;
import com.pelratro.klistpro.fragments.DownloadedFragment;
import com.pelratro.klistpro.fragments.HomeFragment;
import com.pelratro.klistpro.fragments.RecordedFragment;
import com.pelratro.klistpro.fragments.SongFragment;
import com.pelratro.klistpro.services.UpdateService;
import com.pelratro.klistpro.stubs.StandInServers;
import com.pelratro.klistpro.utils.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    @Test
    public void firstStartDownloadsTheSongDatabaseThenShowsTheTabs() throws Exception {
        // No database file exists before the first start; startApp leaves one in place.
        assertFalse(FileUtils.isDbExists(app));
        MainActivity activity = startApp();

        assertTrue(FileUtils.isDbExists(app));
        // The flash message still shows the download notice while the four tabs are already built;
        // index 3 is the Recorded tab.
        assertTrue(text(activity, R.id.flashMessage).startsWith("Downloading song data"));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Recorded", pager.getAdapter().getPageTitle(3));
        assertTrue(songs(activity).contains("Mưa trên phố cũ - Trần Minh Khôi"));
    }

    @Test
    public void aSmallFileOnTheCdnIsFetchedFromTheMirror() throws Exception {
        // smallCdnDatabase makes the CDN hand out a small file; the app must then take the
        // database from the mirror, which the song check below confirms.
        StandInServers.smallCdnDatabase = true;
        MainActivity activity = startApp();
        assertTrue(songs(activity).contains("Bé tập hát - Nguyễn Thu Hà"));
    }

    @Test
    public void aFailedDownloadShowsItsMessageAndNoTabs() throws Exception {
        StandInServers.noDatabase = true;
        // With noDatabase set, the activity is built directly with Robolectric and the failure
        // message is the condition given to idleUntil.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView message = (TextView) activity.findViewById(R.id.flashMessage);
        idleUntil(() -> message.getText().equals(app.getString(R.string.can_not_download_data)));

        // On failure the flash screen stays up, the pager gets no adapter, and no database file is
        // left behind.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flashScreen).getVisibility());
        assertNull(((ViewPager) activity.findViewById(R.id.pager)).getAdapter());
        assertFalse(FileUtils.isDbExists(app));
    }

    @Test
    public void aCancelledDatabaseDownloadCanBeStartedAgain() throws Exception {
        DBDownloadHelper helper = new DBDownloadHelper(app);
        // download() followed at once by cancel(); the lambda calls download() each time the
        // condition is checked, so a restart after a cancel must succeed.
        helper.download();
        helper.cancel();
        idleUntil(() -> {
            helper.download();
            return helper.isDatabaseAvailable();
        });
    }

    @Test
    public void newSongsFromTheUpdateServerAreAddedOnce() throws Exception {
        // The update adds songs until there are 15 and stores version 3 in LAST_UPDATE_FLAG.
        MainActivity activity = startApp();
        idleUntil(() -> songs(activity).contains("Chuyến tàu về quê - Lê Văn Hòa"));
        assertEquals(15, songs(activity).size());
        assertEquals(3, AppMain.getInstance().readSharedLong(UpdateService.LAST_UPDATE_FLAG, 0));

        // A second start keeps 15 songs and version 3, so the same update is not applied twice.
        MainActivity again = startApp();
        assertEquals(15, songs(again).size());
        assertEquals(3, AppMain.getInstance().readSharedLong(UpdateService.LAST_UPDATE_FLAG, 0));
    }

    @Test
    public void aFailedUpdateIsShownBriefly() throws Exception {
        startApp();
        // The first start leaves the database on disk; with the servers stopped, only the second
        // start's update can fail, and update_failed is the awaited toast.
        StandInServers.stop();
        startApp();
        idleUntil(() -> app.getString(R.string.update_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theSearchFieldFiltersByNameAndAuthorOrByItsPrefix() throws Exception {
        MainActivity activity = startApp();
        idleUntil(() -> songs(activity).size() == 15);
        EditText search = (EditText) activity.findViewById(R.id.txtSearch);

        // "mưa" also matches "mùa", so accents are ignored on both sides; results come back sorted
        // by name.
        search.setText("mưa");
        idleUntil(() -> songs(activity).equals(Arrays.asList("Hạt mưa nhỏ - Nguyễn Thu Hà",
                "Khúc ca mùa thu - Lê Văn Hòa", "Mưa trên phố cũ - Trần Minh Khôi")));
        // The "@" form matches authors: both results share one author while their titles lack
        // "tran".
        search.setText("@tran");
        idleUntil(() -> songs(activity).equals(Arrays.asList("Giấc mơ xanh - Trần Minh Khôi",
                "Mưa trên phố cũ - Trần Minh Khôi")));
        // "*" and "$" select further match modes; each expected list is the exact result for that
        // form.
        search.setText("*la vang");
        idleUntil(() -> songs(activity).equals(Arrays.asList("Khúc ca mùa thu - Lê Văn Hòa")));
        search.setText("$xanh");
        idleUntil(() -> songs(activity).equals(Arrays.asList("Giấc mơ xanh - Trần Minh Khôi",
                "Ô cửa sổ xanh - Hoàng Gia Huy", "Rừng xanh gọi - Hoàng Gia Huy")));
        // A term holding an apostrophe gives an empty list rather than an error.
        search.setText("it's");
        idleUntil(() -> songs(activity).isEmpty());
        // Clearing the field brings back all 15 songs.
        search.setText("");
        idleUntil(() -> songs(activity).size() == 15);
    }

    @Test
    public void searchFocusHidesTheBanner() throws Exception {
        MainActivity activity = startApp();
        View songList = fragment(activity, SongFragment.class).getView();
        View banner = songList.findViewById(R.id.adView);
        // Focus on the search field hides the adView banner, and focus on the song list shows it
        // again.
        activity.findViewById(R.id.txtSearch).requestFocus();
        assertEquals(View.GONE, banner.getVisibility());
        songList.findViewById(R.id.songList).requestFocus();
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Once a purchase is marked, the banner stays GONE even after focus returns to the list.
        HeartUtil.getInstance().markUserBoughtHeart("order-1");
        activity.findViewById(R.id.txtSearch).requestFocus();
        songList.findViewById(R.id.songList).requestFocus();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void closedTabsNoLongerListenToTheBus() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> tabs = new ArrayList<>();
        for (Class<? extends Fragment> type : Arrays.asList(HomeFragment.class, SongFragment.class,
                DownloadedFragment.class, RecordedFragment.class)) {
            tabs.add(fragment(activity, type));
        }

        controller.destroy();
        for (Fragment tab : tabs) {
            // After destroy, no tab may remain registered on the event bus; the fragment's
            // toString names the one that fails.
            assertFalse(tab.toString(), AppMain.getEventBus().isRegistered(tab));
        }
    }

    @Test
    public void theSongListIsIndexedByFirstLetter() throws Exception {
        MainActivity activity = startApp();
        idleUntil(() -> songs(activity).size() == 15);
        android.widget.SectionIndexer index = (android.widget.SectionIndexer)
                ((android.widget.ListView) fragment(activity, SongFragment.class).getView().findViewById(R.id.songList)).getAdapter();

        // The adapter is also a SectionIndexer; its sections are letter strings, with "#" for
        // titles that start with a digit.
        List<String> sections = Arrays.asList((String[]) index.getSections());
        assertEquals("#", sections.get(index.getSectionForPosition(0)));   // 100 ngày nắng
        assertEquals("A", sections.get(index.getSectionForPosition(1)));   // Ánh trăng bên sông
        assertEquals(3, index.getPositionForSection(sections.indexOf("C")));
        assertEquals(5, index.getPositionForSection(sections.indexOf("D"))); // none: the next, G
        assertEquals("O", sections.get(index.getSectionForPosition(10)));  // Ô cửa sổ xanh
    }

    @Test
    public void contactUsFromTheMenuSavesTheMessageOnTheServer() throws Exception {
        // Opens ContactUsDialog from the options menu; executePendingTransactions commits it so
        // the tag lookup succeeds.
        MainActivity activity = startApp();
        shadowOf(activity).clickMenuItem(R.id.action_contact_us);
        activity.getFragmentManager().executePendingTransactions();
        View dialog = ((ContactUsDialog) activity.getFragmentManager().findFragmentByTag("ContactUsDialog")).getView();

        ((EditText) dialog.findViewById(R.id.txtTitle)).setText("Hello");
        // A title without a message is refused with contact_us_validate_error.
        dialog.findViewById(R.id.submit_request).performClick();
        assertEquals(app.getString(R.string.contact_us_validate_error), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.txtMessage)).setText("More songs please");
        dialog.findViewById(R.id.submit_request).performClick();
        // The sent toast appears at once, but the server record is awaited separately.
        assertEquals(app.getString(R.string.your_contact_message_sent), ShadowToast.getTextOfLatestToast());
        idleUntil(() -> StandInServers.saved("ContactUs").size() == 1);
        JSONObject saved = StandInServers.saved("ContactUs").get(0);
        assertEquals("Hello", saved.getString("title"));
        assertEquals("More songs please", saved.getString("message"));
        // The record carries AppConfig.getUniqueId() as "installation_id" and getPersistentId()
        // under the key "persitent_id".
        assertEquals(AppConfig.getUniqueId(), saved.getString("installation_id"));
        assertEquals(AppConfig.getPersistentId(), saved.getString("persitent_id"));
    }
}
