/*
 * Robolectric tests of singing: a downloaded song playing its timed lyrics and media controls, and
 * a download starting again when the song file is gone. They also cover PlayService's intent
 * actions, clearing a song's pending work on the next song or a seek, unbinding when the screen
 * closes early, recording takes and the Recorded tab. sing() downloads SONG from its row, may
 * delete the file, taps play, serves PlayService through Device and builds PlayActivity from the
 * intent MainActivity started. The service controller is kept so the After method can destroy it
 * along with any croutons. Ends and Shown listen on the app event bus, one counting play
 * completions, the other collecting intro-hide timeouts and lyric lines.
 */
package com.pelratro.klistpro;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelratro.klistpro.events.IntroEvent;
import com.pelratro.klistpro.events.KaraLineEvent;
import com.pelratro.klistpro.fragments.RecordedFragment;
import com.pelratro.klistpro.services.PlayService;
import com.pelratro.klistpro.services.media.CustomMediaController;
import com.pelratro.klistpro.services.media.PlayCompleteEvent;
import com.pelratro.klistpro.stubs.Device;
import com.pelratro.klistpro.utils.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayActivityTest extends AppTestBase {
    /**
     * Row text of the song whose files are named 50001.
     */
    static final String SONG = "Mưa trên phố cũ - Trần Minh Khôi";
    /**
     * Set by sing() or a test that builds the service itself; stopService destroys it after each
     * test.
     */
    ServiceController<PlayService> service;

    ShadowDownloadManager downloads() {
        // The shadow of the system DownloadManager, used to count and inspect the download
        // requests made.
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @After
    public void stopService() {
        // Cancels croutons shown during the test so none carry over into the next one.
        Crouton.cancelAllCroutons();
        // Null when a test never built the service.
        if (service != null) {
            service.destroy();
        }
    }

    /** Downloads the song from its row, then opens it from the row's play button. */
    ActivityController<PlayActivity> sing(MainActivity main, boolean removeFile) throws Exception {
        download(main, SONG);
        // The play button turning visible marks the download as complete.
        idleUntil(() -> row(main, SONG).findViewById(R.id.btnPlay).getVisibility() == View.VISIBLE);
        if (removeFile) {
            // Deleting the song file after download makes the play tap hit the missing-file path.
            new File(FileUtils.getFullPathSong(app, "50001")).delete();
        }
        row(main, SONG).findViewById(R.id.btnPlay).performClick();
        service = Device.serve(PlayService.class);
        // The activity is built from the intent MainActivity started on the play tap, so the test
        // uses the same extras the app sends.
        return Robolectric.buildActivity(PlayActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** The text under the line's highlight, which must start the line; "" for none. */
    static String highlighted(TextView line) {
        CharSequence text = line.getText();
        // Non-Spanned text has no highlight; otherwise every ForegroundColorSpan is collected.
        Object[] spans = text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class) : new Object[0];
        // At most one highlight span may exist and it must start at 0; e.g. a span over the first
        // word "Mưa" returns "Mưa".
        assertTrue(spans.length == 0 || spans.length == 1 && ((Spanned) text).getSpanStart(spans[0]) == 0);
        return spans.length == 0 ? "" : text.subSequence(0, ((Spanned) text).getSpanEnd(spans[0])).toString();
    }

    static boolean shows(View view, String text) {
        // Depth-first search of the view tree for a TextView whose whole text equals the given
        // string.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return view instanceof TextView && text.equals(((TextView) view).getText().toString());
    }

    static boolean shows(Activity activity, String text) {
        // Starting from the decor view covers the whole window, not just the content view.
        return shows(activity.getWindow().getDecorView(), text);
    }

    @Test
    public void aDownloadedSongPlaysItsLyricsInTimeAndClosesAtTheEnd() throws Exception {
        MainActivity main = startApp();
        // Baseline for the two hearts that opening a song is expected to cost.
        int hearts = HeartUtil.getInstance().getHeart();
        PlayActivity play = sing(main, false).get();
        View intro = play.findViewById(R.id.intro_container);
        // The intro container must first fade fully in (alpha 1) and then fully out (alpha 0).
        idleUntil(() -> intro.getAlpha() == 1f);
        idleUntil(() -> intro.getAlpha() == 0f);
        assertEquals(hearts - 2, HeartUtil.getInstance().getHeart());

        TextView line1 = (TextView) play.findViewById(R.id.line1);
        TextView line2 = (TextView) play.findViewById(R.id.line2);
        // line2 shows the upcoming line while line1 holds the one being sung.
        idleUntil(() -> line2.getText().toString().equals("Lối về còn ướt mềm"));
        assertEquals("Mưa rơi trên phố cũ", line1.getText().toString());
        // The first word's highlight must not start before 4900 ms, and it grows past three
        // characters only from 5300 ms.
        idleUntil(() -> highlighted(line1).length() > 0);
        assertTrue(play.getCurrentPosition() >= 4900);
        idleUntil(() -> highlighted(line1).length() > 3);
        assertTrue(play.getCurrentPosition() >= 5300);
        // The highlight ends on a word boundary: the line plus a trailing space starts with the
        // highlighted text plus a space.
        assertTrue("Mưa rơi trên phố cũ ".startsWith(highlighted(line1) + " "));
        // At 7150 ms or later line1 has moved on to a later line while line2 is highlighted, so
        // the two views take turns.
        idleUntil(() -> highlighted(line2).length() > 0 && line1.getText().toString().equals("Em đi qua rất vội"));
        assertTrue(play.getCurrentPosition() >= 7150);

        CustomMediaController controller = (CustomMediaController) play.findViewById(R.id.mediaController);
        // Child 0 of the controller is the pause/play toggle, and child 1 is the seek bar.
        ImageButton pause = (ImageButton) controller.getChildAt(0);
        pause.performClick();
        assertTrue(service.get().isPaused());
        pause.performClick();
        assertTrue(service.get().isPlaying());
        // A user seek to progress 600 is expected to move the service to at least 12000 ms.
        controller.onProgressChanged((SeekBar) controller.getChildAt(1), 600, true);
        idleUntil(() -> service.get().getPosition() >= 12000);
        Thread.sleep(100); // the main thread is busy while the words due after the seek are posted
        idleUntil(() -> line2.getText().toString().equals("Để lại chiều mênh mông"));

        // At the song's end the play screen finishes by itself.
        idleUntil(play::isFinishing);
    }

    @Test
    public void aSongWhoseFileIsGoneIsDownloadedAgainAndTheScreenCloses() throws Exception {
        MainActivity main = startApp();
        ShadowDownloadManager downloads = downloads();
        PlayActivity play = sing(main, true).get();
        // With the file gone the screen finishes at once, and a second download request is made
        // for 50001.zip.
        assertTrue(play.isFinishing());
        assertEquals(2, downloads.getRequestCount());
        assertTrue(shadowOf(downloads.getRequest(1)).getUri().getPath().endsWith("/50001.zip"));
        // The missing-data message is expected on the main screen.
        idleUntil(() -> shows(main, app.getString(R.string.song_data_not_found)));
    }

    /**
     * Event-bus listener that counts PlayCompleteEvents.
     */
    public static class Ends {
        int count;

        public void onEvent(PlayCompleteEvent event) {
            count++;
        }
    }

    @Test
    public void theServiceTakesItsPlayResumeStopAndCloseIntents() throws Exception {
        // An empty song file is enough for playback to start in this test.
        assertTrue(new File(FileUtils.getFullPathSong(app, "50001")).createNewFile());
        ServiceController<PlayService> c = Robolectric.buildService(PlayService.class,
                new Intent(PlayService.ACTION_PLAY).putExtra("songNo", "50001")).create().startCommand(0, 1);
        PlayService s = c.get();
        assertTrue(s.isPlaying());
        // Each startCommand gets the next start id; ACTION_STOP pauses rather than ending
        // playback.
        c.withIntent(new Intent(PlayService.ACTION_STOP)).startCommand(0, 2);
        assertTrue(s.isPaused());
        c.withIntent(new Intent(PlayService.ACTION_RESUME)).startCommand(0, 3);
        assertTrue(s.isPlaying());
        Ends ends = new Ends();
        AppMain.getEventBus().register(ends);
        // ACTION_CLOSE stops playback, posts exactly one PlayCompleteEvent and stops the service
        // itself.
        c.withIntent(new Intent(PlayService.ACTION_CLOSE)).startCommand(0, 4);
        assertFalse(s.isPlaying());
        assertEquals(1, ends.count);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    /**
     * Event-bus listener collecting the timeouts of intro-hide events and every lyric line posted;
     * CopyOnWriteArrayList lets entries be added while the test reads the lists.
     */
    public static class Shown {
        final List<Long> introEnds = new CopyOnWriteArrayList<>();
        final List<String> lines = new CopyOnWriteArrayList<>();

        public void onEvent(IntroEvent event) {
            if (event.type == IntroEvent.HIDE) {
                introEnds.add(event.timeout);
            }
        }

        public void onEvent(KaraLineEvent event) {
            lines.add(event.lineText);
        }
    }

    @Test
    public void aNextSongOrASeekLeavesNothingOfTheLastAndPlaysOn() throws Exception {
        // Both songs get empty audio files; only 50001 gets a lyric file, with one word due at
        // 5000 ms.
        assertTrue(new File(FileUtils.getFullPathSong(app, "50001")).createNewFile());
        assertTrue(new File(FileUtils.getFullPathSong(app, "50002")).createNewFile());
        Files.write(new File(FileUtils.getFullPathLyric(app, "50001")).toPath(),
                "<song><line><word time=\"5000\">Mưa</word></line></song>".getBytes(StandardCharsets.UTF_8));
        Shown shown = new Shown();
        AppMain.getEventBus().register(shown);
        service = Robolectric.buildService(PlayService.class).create();
        PlayService s = service.get();

        s.playSong("50001"); // its intro would end after 1 s and its lyric timer start 2 s later
        // Switching to 50002 and seeking right away must cancel what 50001 had scheduled.
        s.playSong("50002"); // no lyric file
        s.seek(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Only two intro-hide events arrive within 4 s, both with timeout 0, and no lyric line is
        // posted.
        assertEquals(Arrays.asList(0L, 0L), shown.introEnds);
        assertTrue(shown.lines.isEmpty());

        s.playSong("50001");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Played on its own, 50001 posts its one word and then an empty line.
        assertEquals(Arrays.asList("Mưa", ""), shown.lines);
        // Seeking while paused resumes playback.
        s.pause();
        s.seek(6000);
        assertTrue(s.isPlaying());
        assertFalse(s.isPaused());
    }

    @Test
    public void aScreenClosedBeforeItsServiceConnectsStillUnbindsAndStopsIt() throws Exception {
        assertTrue(new File(FileUtils.getFullPathSong(app, "50001")).createNewFile());
        Intent intent = new Intent(app, PlayActivity.class).putExtra("songNumber", "50001").putExtra("songName", "Mưa");
        // The screen is created, started and destroyed without idling, so it closes before its
        // service connection is delivered.
        Robolectric.buildActivity(PlayActivity.class, intent).create().start().destroy();
        // The connection is still unbound and PlayService is stopped.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(PlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    @Config(shadows = Device.Microphone.class)
    public void eachTakeIsSavedToItsOwnFileAndListedInTheRecordedTab() throws Exception {
        MainActivity main = startApp();
        RecordedFragment tab = recordedTab(main);
        ActivityController<PlayActivity> controller = sing(main, false);
        PlayActivity play = controller.get();
        ImageButton record = (ImageButton) play.findViewById(R.id.btnRecord);
        File dir = new File(Environment.getExternalStorageDirectory(), "KListPro/Record");

        // Each record tap toggles the button's drawable between the pause and record icons, and a
        // stop leaves one take file.
        record.performClick();
        assertEquals(R.drawable.ic_action_playback_pause, shadowOf(record.getDrawable()).getCreatedFromResId());
        record.performClick();
        assertEquals(R.drawable.ic_action_record, shadowOf(record.getDrawable()).getCreatedFromResId());
        String take = dir.list()[0];
        // The take is named after the song with a 14-digit stamp and a .3gp extension.
        assertTrue(take, take.matches("Mưa trên phố cũ_\\d{14}\\.3gp"));
        idleUntil(() -> shows(play, app.getString(R.string.record_saved, take)));
        // The Recorded tab lists the take with a size of 2048 bytes, shown in human-readable form.
        assertEquals(Arrays.asList(take), rows(tab, R.id.listView, R.id.txtFileName));
        assertEquals(Arrays.asList(FileUtils.humanReadableByteCount(app, 2048)), rows(tab, R.id.listView, R.id.txtFileSize));

        record.performClick();
        // Pausing and resuming the screen ends a running take: the icon is back to record and a
        // second take is listed.
        controller.pause().resume();
        assertEquals(R.drawable.ic_action_record, shadowOf(record.getDrawable()).getCreatedFromResId());
        assertEquals(2, rows(tab, R.id.listView, R.id.txtFileName).size());
        // A third take ends when the song finishes and the screen closes, leaving three takes
        // listed.
        record.performClick();
        idleUntil(play::isFinishing);
        assertEquals(3, rows(tab, R.id.listView, R.id.txtFileName).size());
        // Every take file ends up 2048 bytes long.
        for (File f : dir.listFiles()) {
            assertEquals(2048, f.length());
        }
    }

    RecordedFragment recordedTab(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        return fragment(main, RecordedFragment.class);
    }

    @Test
    public void theRecordedTabListsTheTakesAndOpensOneWithAPlayer() throws Exception {
        File dir = new File(FileUtils.getRecordStorageRoot());
        dir.mkdirs();
        // Only the .3gp file is listed; notes.txt is skipped.
        Files.write(new File(dir, "a_1.3gp").toPath(), new byte[3000]);
        Files.write(new File(dir, "notes.txt").toPath(), new byte[10]);
        MainActivity main = startApp();
        RecordedFragment tab = recordedTab(main);
        assertEquals(Arrays.asList("a_1.3gp"), rows(tab, R.id.listView, R.id.txtFileName));
        assertEquals(Arrays.asList(FileUtils.humanReadableByteCount(app, 3000)), rows(tab, R.id.listView, R.id.txtFileSize));

        ListView list = (ListView) tab.getView().findViewById(R.id.listView);
        list.getAdapter().getView(0, null, list).findViewById(R.id.txtFileName).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/*", open.getType());
        assertEquals(new File(dir, "a_1.3gp").getPath(), open.getData().getPath());
    }
}
