package com.pelratro.klistpro;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelratro.klistpro.db.DBManager;
import com.pelratro.klistpro.dialogs.RequestSongDialog;
import com.pelratro.klistpro.fragments.HomeFragment;
import com.pelratro.klistpro.services.UpdateService;
import com.pelratro.klistpro.stubs.StandInServers;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    /**
     * Collects the txtTitle text of each newsList row in display order, so a test can compare it
     * with an expected list.
     */
    private static List<String> news(MainActivity activity) {
        return rows(fragment(activity, HomeFragment.class), R.id.newsList, R.id.txtTitle);
    }

    private void push(String data) {
        // setPackage limits the broadcast to this app's receivers; the JSON payload travels in the
        // "com.parse.Data" extra.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data));
        // Runs the main looper's queued work so the receiver has finished before the caller
        // asserts on the database or hearts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeShowsTheFiveNewestNewsAndATapOpensOne() throws Exception {
        // The app is started once so its database can take the news rows, then again so a new
        // activity loads them.
        startApp();
        // Days are inserted out of order so the result proves sorting by created_at, newest first;
        // with six rows and five shown, day 1 is the one left out.
        for (int day : new int[]{3, 1, 6, 2, 5, 4}) {
            DBManager.getInstance().open().execSQL("INSERT INTO tblnews (title, content, created_at) VALUES (?, ?, ?)",
                    new Object[]{"News " + day, "Text " + day, "2024-01-0" + day + " 10:00:00"});
        }
        MainActivity activity = startApp();
        assertEquals(Arrays.asList("News 6", "News 5", "News 4", "News 3", "News 2"), news(activity));

        ListView list = (ListView) fragment(activity, HomeFragment.class).getView().findViewById(R.id.newsList);
        // Builds the first row (News 6) from the adapter and clicks its rowItem, which starts
        // NewsActivity; the next line takes that intent from the shadow.
        list.getAdapter().getView(0, null, list).findViewById(R.id.rowItem).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Building NewsActivity from the captured intent checks that the intent carries the tapped
        // item's title, creation time and content.
        NewsActivity shown = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        assertEquals("News 6", text(shown, R.id.txtTitle));
        assertEquals("2024-01-06 10:00:00", text(shown, R.id.txtCreatedAt));
        assertEquals("Text 6", text(shown, R.id.txtContent));
    }

    @Test
    public void pushesSaveNewsAndChangeTheHearts() throws Exception {
        MainActivity activity = startApp();
        // A news push uses "header" as the title and "content" as the body.
        push("{\"content_type\":\"news\",\"header\":\"Hot songs\",\"content\":\"Ten new songs\"}");
        assertEquals(Arrays.asList("Hot songs"), news(activity));
        // A news push without "content" is not stored: the table still holds one row.
        push("{\"content_type\":\"news\",\"header\":\"No content\"}");
        assertEquals(1, DatabaseUtils.queryNumEntries(DBManager.getInstance().open(), "tblnews"));
        // A payload with no content_type is still handled as news.
        push("{\"header\":\"No type\",\"content\":\"Saved as news\"}");
        assertTrue(news(activity).contains("No type"));

        // Baseline count: add_point adds 7, then sub_point removes 3, so the net change is +4.
        int hearts = HeartUtil.getInstance().getHeart();
        push("{\"content_type\":\"add_point\",\"points\":7}");
        assertEquals(hearts + 7, HeartUtil.getInstance().getHeart());
        push("{\"content_type\":\"sub_point\",\"points\":3}");
        assertEquals(hearts + 4, HeartUtil.getInstance().getHeart());

        // The app last saw version 2; the update server has a song of version 3 since
        idleUntil(() -> songs(activity).size() == 15);
        // Waiting for 15 songs first lets the initial update finish; deleting song 50015 and
        // setting the flag back to 2 makes the update_song push fetch it again.
        DBManager.getInstance().open().execSQL("DELETE FROM songs WHERE song_code = ?", new Object[]{50015});
        AppMain.getInstance().saveSharedSetting(UpdateService.LAST_UPDATE_FLAG, 2L);
        push("{\"content_type\":\"update_song\"}");
        // The flag reaching 3 shows the pushed update ran to its end.
        idleUntil(() -> AppMain.getInstance().readSharedLong(UpdateService.LAST_UPDATE_FLAG, 0) == 3);
        ((EditText) activity.findViewById(R.id.txtSearch)).setText("rung xanh");
        // The unaccented search "rung xanh" finding the accented title shows the song is back in
        // the table.
        idleUntil(() -> songs(activity).equals(Arrays.asList("Rừng xanh gọi - Hoàng Gia Huy")));
    }

    @Test
    public void aSongRequestNeedsTitleAndAuthorAndIsSavedOnTheServer() throws Exception {
        MainActivity activity = startApp();
        // The button shows RequestSongDialog; executePendingTransactions commits that transaction
        // so findFragmentByTag can find the dialog.
        fragment(activity, HomeFragment.class).getView().findViewById(R.id.btnRequestSong).performClick();
        activity.getFragmentManager().executePendingTransactions();
        View dialog = ((RequestSongDialog) activity.getFragmentManager().findFragmentByTag("RequestSongDialog")).getView();

        ((EditText) dialog.findViewById(R.id.txtTitle)).setText("Biển nhớ");
        // With only a title filled, submit is refused with alert_request_song_empty.
        dialog.findViewById(R.id.submit_request).performClick();
        assertEquals(app.getString(R.string.alert_request_song_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.txtAuthor)).setText("Trịnh Công Sơn");
        ((EditText) dialog.findViewById(R.id.txtMessage)).setText("Please add it");
        dialog.findViewById(R.id.submit_request).performClick();
        // The success toast is given to idleUntil as its condition rather than asserted at once.
        idleUntil(() -> app.getString(R.string.alert_send_request_success).equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one saved record shows the refused first submit sent nothing.
        assertEquals(1, StandInServers.saved("RequestSong").size());
        JSONObject saved = StandInServers.saved("RequestSong").get(0);
        assertEquals("Biển nhớ", saved.getString("title"));
        assertEquals("Trịnh Công Sơn", saved.getString("author"));
        // The message field is saved under "content", and the sender under "user_id" as
        // AppConfig.getUniqueId().
        assertEquals("Please add it", saved.getString("content"));
        assertEquals(AppConfig.getUniqueId(), saved.getString("user_id"));
    }
}
