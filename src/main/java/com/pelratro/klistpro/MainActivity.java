/*
 * Builds the main screen: it registers itself with AppMain, wires the search box to the event bus,
 * and then either shows the tabs at once or first downloads the song database. The search box
 * switches the pager to the Songs tab and posts each new text as OnSearchEvent, and it posts
 * SearchFocusChange on focus changes, so listeners on the bus react without a reference to this
 * activity. When the database download ends, DBManager is reinitialized before showTabs, so the
 * tabs query the new file. showTabs then starts UpdateService, and its completion refreshes the
 * Songs list when new songs arrived.
 */
package com.pelratro.klistpro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelratro.klistpro.db.DBDownloadHelper;
import com.pelratro.klistpro.db.DBManager;
import com.pelratro.klistpro.dialogs.ContactUsDialog;
import com.pelratro.klistpro.events.OnSearchEvent;
import com.pelratro.klistpro.events.SearchFocusChange;
import com.pelratro.klistpro.fragments.DownloadedFragment;
import com.pelratro.klistpro.fragments.HomeFragment;
import com.pelratro.klistpro.fragments.RecordedFragment;
import com.pelratro.klistpro.fragments.SongFragment;
import com.pelratro.klistpro.services.UpdateService;

/**
 * The start screen. A splash covers it until the song list first loads; on a first start it
 * downloads the song database before the tabs Home, Songs, Downloaded and Recorded are made, then
 * it checks for new songs.
 */
public class MainActivity extends ActionBarActivity {
    /**
     * Pager index of the Songs tab; it must match the position at which getItem creates
     * SongFragment.
     */
    private static final int SONG_TAB = 1;

    private View mFlashScreen;
    private ProgressBar mProgress;
    private TextView mFlashMessage;
    private ViewPager mViewPager;
    /**
     * Kept so that update results can refresh the song list; it stays null until the pager first
     * asks for position 1.
     */
    private SongFragment mSongFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered so other code can reach this activity through AppMain.getMainActivity();
        // onDestroy clears it.
        AppMain.getInstance().setMainActivity(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_actionbar));
        mFlashScreen = findViewById(R.id.flashScreen);
        mProgress = (ProgressBar) findViewById(R.id.dbProgress);
        mFlashMessage = (TextView) findViewById(R.id.flashMessage);
        mViewPager = (ViewPager) findViewById(R.id.pager);

        EditText search = (EditText) findViewById(R.id.txtSearch);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including clearing the box, switches to the Songs tab, so that tab
                // is in view when the new query is posted.
                mViewPager.setCurrentItem(SONG_TAB);
                AppMain.getEventBus().post(new OnSearchEvent(s.toString()));
            }
        });
        search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                AppMain.getEventBus().post(new SearchFocusChange(hasFocus));
            }
        });

        DBDownloadHelper dbDownloadHelper = new DBDownloadHelper(this);
        // When the database is present, the tabs show at once; otherwise only the download's onEnd
        // leads to showTabs.
        if (dbDownloadHelper.isDatabaseAvailable()) {
            showTabs();
        } else {
            dbDownloadHelper.setListener(new DBDownloadHelper.DownloadEventListener() {
                // Called from the download's background thread.
                @Override
                public void onStart(final int totalSize) {
                    // View changes must run on the UI thread, so the progress setup is posted
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.setVisibility(View.VISIBLE);
                            // The total size becomes the bar's maximum, so the values from
                            // onProgress fill the bar in the same units.
                            mProgress.setMax(totalSize);
                        }
                    });
                }

                @Override
                public void onProgress(Integer... values) {
                    mProgress.setProgress(values[0]);
                    // values[0] is the amount done and drives both the bar and the message;
                    // values[1] fills the message's second argument.
                    mFlashMessage.setText(getString(R.string.downloading_data, values[0], values[1]));
                }

                @Override
                public void onError(String errorMsg) {
                    mProgress.setVisibility(View.GONE);
                    // The splash stays up and shows the error text, because showTabs is only
                    // reached through onEnd.
                    mFlashMessage.setText(errorMsg);
                }

                @Override
                public void onEnd() {
                    mProgress.setVisibility(View.GONE);
                    // Reopens the database on the newly downloaded file before the tabs query it.
                    DBManager.reInitialize(MainActivity.this);
                    showTabs();
                }
            });
            dbDownloadHelper.download();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the registration only if it still points to this instance, so a newer
        // MainActivity created before this one is destroyed stays registered.
        if (AppMain.getInstance().getMainActivity() == this) {
            AppMain.getInstance().setMainActivity(null);
        }
        super.onDestroy();
    }

    private void showTabs() {
        // The number of titles in R.array.tabs sets the page count, and every position from 3 up
        // gets a RecordedFragment.
        final String[] titles = getResources().getStringArray(R.array.tabs);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new HomeFragment();
                    case SONG_TAB:
                        // Kept so that the update listener below can call refreshList on it.
                        mSongFragment = new SongFragment();
                        return mSongFragment;
                    case 2:
                        return new DownloadedFragment();
                    default:
                        return new RecordedFragment();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });

        UpdateService updateService = new UpdateService();
        updateService.setListener(new UpdateService.UpdateListener() {
            @Override
            public void onStatus(int status) {
            }

            @Override
            public void onCompleted(int count) {
                // A count of 0 means no new songs, and a null fragment means the Songs page was
                // never made; in either case nothing is refreshed.
                if (count > 0 && mSongFragment != null) {
                    mSongFragment.refreshList();
                }
            }

            @Override
            public void onError(String msg) {
                // A failed update only shows a short toast, and the tabs stay in use with the
                // songs already in the database.
                Toast.makeText(MainActivity.this, R.string.update_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStartChecking() {
            }
        });
        // Started after the adapter is set, so that on completion the Songs fragment can be
        // refreshed if the pager has created it.
        updateService.start();
    }

    public void hideFlashScreen() {
        mFlashScreen.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This item is handled and consumed here; any other item goes to the default handling.
        if (item.getItemId() == R.id.action_contact_us) {
            new ContactUsDialog().show(getFragmentManager(), "ContactUsDialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
