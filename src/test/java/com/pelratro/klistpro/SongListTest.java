/*
 * Drives the app under Robolectric through its song list: the genre dialog that filters it, a
 * download that spends a heart and shows up on the downloaded tab, a failed download that refunds
 * the heart, and a long-press delete. Each test starts from startWithAllTabs, acts on views, then
 * polls with idleUntil instead of asserting straight after a click, because the results appear
 * only after the main looper runs further.
 */
package com.pelratro.klistpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.pelratro.klistpro.fragments.DownloadedFragment;
import com.pelratro.klistpro.fragments.SongFragment;
import com.pelratro.klistpro.utils.FileUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SongListTest extends AppTestBase {

    /**
     * Titles shown by the downloaded tab, read through the base class's rows helper with the song
     * list and title view ids.
     */
    private static List<String> downloaded(MainActivity activity) {
        return rows(fragment(activity, DownloadedFragment.class), R.id.songList, R.id.txtTitle);
    }

    /**
     * Moves the pager to position 2 and waits until the song list holds 15 entries, the unfiltered
     * count the genre test expects to get back after the neutral button.
     */
    private MainActivity startWithAllTabs() throws Exception {
        MainActivity activity = startApp();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        idleUntil(() -> songs(activity).size() == 15);
        return activity;
    }

    /**
     * Opens the genre dialog from SongFragment, checks it offers 4 genres, and clicks the entry
     * whose label equals tick. Nothing is clicked when tick is null or matches no entry. No button
     * is pressed here, so the caller decides whether to confirm, cancel or use the neutral button.
     */
    private static AlertDialog genreDialog(MainActivity activity, String tick) {
        fragment(activity, SongFragment.class).getView().findViewById(R.id.btnGenre).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView genres = dialog.getListView();
        assertEquals(4, genres.getCount());
        if (tick != null) {
            for (int i = 0; i < genres.getCount(); i++) {
                if (genres.getItemAtPosition(i).equals(tick)) {
                    shadowOf(dialog).clickOnItem(i);
                }
            }
        }
        return dialog;
    }

    @Test
    public void theGenreDialogFiltersShowsAllOrKeepsTheFilter() throws Exception {
        MainActivity activity = startWithAllTabs();
        List<String> rock = Arrays.asList("Rừng xanh gọi - Hoàng Gia Huy", "Sóng vỗ bờ xa - Vũ Hải Nam",
                "Tiếng gọi ngày mai - Vũ Hải Nam");

        // Ticking Rock and confirming narrows the list to the three rock titles above.
        genreDialog(activity, "Rock").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> songs(activity).equals(rock));
        // Pop is ticked but the dialog is closed with the negative button, so the list must stay
        // on rock. There is no change to wait for, so the test sleeps, drains the main looper once
        // and then checks.
        genreDialog(activity, "Pop").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(rock, songs(activity));
        // The neutral button with nothing ticked brings all 15 songs back.
        genreDialog(activity, null).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idleUntil(() -> songs(activity).size() == 15);
    }

    @Test
    public void aDownloadSpendsAHeartAndIsUnpackedBesideTheOthers() throws Exception {
        MainActivity activity = startWithAllTabs();
        // Heart count taken before the download, so the cost can be checked as exactly one.
        int hearts = HeartUtil.getInstance().getHeart();

        // The view that download returns must be disabled right after the press, and the heart is
        // already spent before the file arrives.
        assertFalse(download(activity, "Mưa trên phố cũ - Trần Minh Khôi").isEnabled());
        assertEquals(hearts - 1, HeartUtil.getInstance().getHeart());
        idleUntil(() -> downloaded(activity).equals(Collections.singletonList("Mưa trên phố cũ - Trần Minh Khôi")));
        // Song 50001 ends with its song and lyric files in place, and the file at
        // getStorageFilePath is gone once unpacked.
        assertTrue(FileUtils.checkExistsSong(app, "50001"));
        assertTrue(new File(FileUtils.getFullPathLyric(app, "50001")).exists());
        assertFalse(new File(FileUtils.getStorageFilePath("50001")).exists());
        idleUntil(() -> row(activity, "Mưa trên phố cũ - Trần Minh Khôi").findViewById(R.id.btnPlay).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aFailedDownloadGivesTheHeartBack() throws Exception {
        MainActivity activity = startWithAllTabs();
        int hearts = HeartUtil.getInstance().getHeart();

        download(activity, "Ánh trăng bên sông - Phạm Quốc Bảo");
        // The heart spent on this download must come back to the starting count. The toast is
        // expected with the title alone, "Ánh trăng bên sông", without the singer shown in the
        // row.
        idleUntil(() -> HeartUtil.getInstance().getHeart() == hearts);
        assertEquals(app.getString(R.string.failed_to_download, "Ánh trăng bên sông"), ShadowToast.getTextOfLatestToast());
        assertTrue(downloaded(activity).isEmpty());
    }

    @Test
    public void aLongPressDeletesADownloadedSong() throws Exception {
        MainActivity activity = startWithAllTabs();
        download(activity, "Bé tập hát - Nguyễn Thu Hà");
        // Waits until the download shows on the downloaded tab before deleting it.
        idleUntil(() -> downloaded(activity).size() == 1);

        // Long-presses the row's itemSong view, then confirms the dialog that opens.
        row(activity, "Bé tập hát - Nguyễn Thu Hà").findViewById(R.id.itemSong).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> downloaded(activity).isEmpty());
        // Deleting removes the song and lyric files of 50003, and the row goes back to offering a
        // download.
        assertFalse(FileUtils.checkExistsSong(app, "50003"));
        assertFalse(new File(FileUtils.getFullPathLyric(app, "50003")).exists());
        idleUntil(() -> row(activity, "Bé tập hát - Nguyễn Thu Hà").findViewById(R.id.btnDownload).getVisibility() == View.VISIBLE);
    }
}
