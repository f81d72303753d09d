/*
 * Provides a Robolectric base that starts StandInServers before each test. After each test it
 * stops them and clears the Parse, EventBus and DownloadQueue state held in statics. Tests open
 * MainActivity through launch or startApp, which wait until the splash is hidden. They read the
 * Songs tab and other lists by building each adapter row and reading its text view. download
 * clicks a row's button and then calls Device.completeDownloads before returning the button.
 */
package com.pelratro.klistpro;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.Parse;
import com.pelratro.klistpro.fragments.SongFragment;
import com.pelratro.klistpro.stubs.Device;
import com.pelratro.klistpro.stubs.StandInServers;
import com.pelratro.klistpro.utils.DownloadQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

/**
 * Runs each test against the stand-in servers on the real Application, and resets the statics
 * that outlive it in Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void startServers() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInServers.start();
    }

    @After
    public void resetStatics() throws Exception {
        StandInServers.stop();
        // Parse keeps its setup in statics; calling its private destroy lets the next test's
        // AppMain.onCreate initialize it anew.
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
        // EventBus.getDefault builds a new bus when this field is null, so subscribers registered
        // during this test do not get the next test's events.
        setStatic(EventBus.class, "defaultInstance");
        // The DownloadQueue static is cleared the same way, so the next test does not start with
        // this test's queue object.
        setStatic(DownloadQueue.class, "instance");
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Waits up to 20000 ms for the condition, through Device.idleUntil.
        Device.idleUntil(condition, 20000);
    }

    protected static List<String> songs(MainActivity activity) {
        return rows(fragment(activity, SongFragment.class), R.id.songList, R.id.txtTitle);
    }

    /** A row of the Songs tab, as the list makes it. */
    protected static View row(MainActivity activity, String title) {
        ListView list = (ListView) fragment(activity, SongFragment.class).getView().findViewById(R.id.songList);
        // Builds a new row view through the adapter at the title's index in songs(), instead of
        // looking for a row the ListView has laid out.
        return list.getAdapter().getView(songs(activity).indexOf(title), null, list);
    }

    /** Clicks the row's download button and plays the system's download; gives the button. */
    protected static View download(MainActivity activity, String title) throws Exception {
        View button = row(activity, title).findViewById(R.id.btnDownload);
        button.performClick();
        Device.completeDownloads();
        return button;
    }

    /** Starts the app from its launcher intent and waits until the splash is gone. */
    protected MainActivity startApp() throws Exception {
        return launch().get();
    }

    /** As startApp, giving the activity's controller. */
    protected ActivityController<MainActivity> launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        // setup() takes the activity through create, start, resume and becoming visible, so
        // onCreate's database check and tab setup run before the wait.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Waiting on the splash view rather than a fixed time covers both paths: tabs shown at
        // once, and tabs shown after the first-start download.
        idleUntil(() -> controller.get().findViewById(R.id.flashScreen).getVisibility() == View.GONE);
        return controller;
    }

    protected static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        // Searches only the fragments the support manager holds, so a tab is found only once the
        // pager has created it; if none matches, the test fails with an AssertionError.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the rows of a list in a tab. */
    protected static List<String> rows(Fragment tab, int listId, int textId) {
        ListView list = (ListView) tab.getView().findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built anew by the adapter with no recycled view, so all rows are read,
            // including those off screen.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return rows;
    }
}
