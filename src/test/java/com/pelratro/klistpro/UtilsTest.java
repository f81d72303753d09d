/*
 * Unit tests for the app's utilities: parsing timed lyrics from XML, refusing zip entries that
 * would land outside their folder, the id a song download is queued under, ending a Timer's
 * thread, and a failed gzip decompress. Each test builds its own input, mostly in a JUnit
 * temporary folder, and checks one observable result.
 */
package com.pelratro.klistpro;

import com.pelratro.klistpro.utils.DownloadQueue;
import com.pelratro.klistpro.utils.FileUtils;
import com.pelratro.klistpro.utils.LyricProvider;
import com.pelratro.klistpro.utils.Timer;
import com.pelratro.klistpro.utils.XmlLyricReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UtilsTest extends AppTestBase {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Hands the XML to XmlLyricReader as UTF-8 bytes, so the Vietnamese words reach the parser
     * intact.
     */
    private static LyricProvider lyric(String xml) throws IOException {
        return new XmlLyricReader().load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void aLyricFileGivesItsLinesAndEachWordsTimeLineAndSpan() throws Exception {
        LyricProvider lyric = lyric("<song><line><word time=\"5000\">Mưa</word><word time=\"5400\">rơi</word>"
                + "<word time=\"5900\">mãi</word></line><line><word time=\"7000\">Lối</word><word time=\"7400\">về</word></line></song>");

        assertEquals(2, lyric.getLineCount());
        // A line's text is its words joined by single spaces.
        assertEquals("Mưa rơi mãi", lyric.getLine(0).getText());
        assertEquals("Lối về", lyric.getLine(1).getText());
        assertEquals(5400, lyric.at(1).getPeriod());
        assertEquals(1, lyric.at(1).getLine());
        assertEquals(6, lyric.at(1).getLineSpan());
        assertEquals(2, lyric.at(4).getLine());
        assertEquals(5, lyric.at(4).getLineSpan());

        // Seeking to 7200 ms falls between "Lối" at 7000 and "về" at 7400, yet current() is
        // expected at the word timed 5900, the last word of the first line.
        lyric.seekToTime(7200);
        assertEquals(5900, lyric.current().getPeriod());
    }

    @Test(expected = IOException.class)
    public void aBrokenLyricFileFailsToLoad() throws Exception {
        // A time attribute that is not a number ("soon") must make load throw IOException.
        lyric("<song><line><word time=\"soon\">Mưa</word></line></song>");
    }

    @Test
    public void unzipRefusesAnEntryOutsideItsFolder() throws Exception {
        File zip = folder.newFile("song.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // The entry name climbs one level out of "songs", so extracting it as named would write
        // escaped.txt into the temporary root. unzipFile must throw instead and leave no such
        // file.
        out.putNextEntry(new ZipEntry("../escaped.txt"));
        out.write(1);
        out.close();
        try {
            FileUtils.unzipFile(zip.getPath(), folder.newFolder("songs").getPath());
            fail();
        } catch (IOException expected) {
            assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
        }
    }

    @Test
    public void aSongDownloadGivesTheIdItIsQueuedUnder() {
        // A first song is queued so the id being checked is not the first one handed out. getItem
        // must map it back to 50002.
        FileUtils.downloadSong(app, "50001", "Mưa trên phố cũ");
        long id = FileUtils.downloadSong(app, "50002", "Hạt mưa nhỏ");
        assertEquals("50002", DownloadQueue.getInstance(app).getItem(id).mSongId);
    }

    @Test
    public void aCancelledTimerEndsItsThread() throws Exception {
        // One-slot array lets the anonymous Timer record its tick thread, since a local captured
        // by an inner class must be effectively final.
        Thread[] ticking = new Thread[1];
        CountDownLatch ticked = new CountDownLatch(1);
        Timer timer = new Timer(10) {
            @Override
            protected void onTick() {
                ticking[0] = Thread.currentThread();
                ticked.countDown();
            }
        };
        timer.start();
        // Waits up to 5 seconds for a first tick, then cancels the timer and gives the thread
        // another 5 seconds to end.
        assertTrue(ticked.await(5, TimeUnit.SECONDS));
        timer.cancel();
        ticking[0].join(5000);
        assertFalse(ticking[0].isAlive());
    }

    @Test
    public void decompressingADamagedFileFailsAndKeepsIt() throws Exception {
        // A file named like a gzip but holding plain text: decompress must return false and must
        // leave the source in place.
        File gz = folder.newFile("klistpro.db.gz");
        Files.write(gz.toPath(), "not gzip".getBytes());
        assertFalse(FileUtils.decompress(gz.getPath(), new File(folder.getRoot(), "klistpro.db").getPath(), true));
        assertTrue(gz.exists());
    }
}
