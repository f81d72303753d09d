/*
 * Plays a karaoke song through a bound PlayService and shows its lyrics on two alternating lines,
 * highlighting each sung word as timing events arrive on the app event bus. onCreate checks that
 * the song's data exists before registering for events. onStart starts and binds the service, and
 * playback begins only once the connection arrives. An IntroEvent fades an intro in or out; hiding
 * it with a positive timeout takes one heart, unlocks the media controller and may load a banner
 * ad. The activity also answers the controller's player calls from the service and drives an
 * AudioRecorder whose callbacks update the record button.
 */
package com.pelratro.klistpro;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelratro.klistpro.events.IntroEvent;
import com.pelratro.klistpro.events.KaraLineEvent;
import com.pelratro.klistpro.events.KaraWordEvent;
import com.pelratro.klistpro.events.RecordComplete;
import com.pelratro.klistpro.events.SongNotFoundError;
import com.pelratro.klistpro.services.PlayService;
import com.pelratro.klistpro.services.media.CustomMediaController;
import com.pelratro.klistpro.services.media.PlayCompleteEvent;
import com.pelratro.klistpro.utils.CircleButton;
import com.pelratro.klistpro.utils.FileUtils;
import com.pelratro.klistpro.utils.TimeWord;
import com.pelratro.klistpro.utils.recorder.AudioRecorder;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Serves as the MediaPlayerControl for the custom controller, so each control call is answered
 * from mPlayService, with zero or false from the duration, position and playing checks until the
 * service is bound.
 */
public class PlayActivity extends ActionBarActivity implements MediaController.MediaPlayerControl,
        View.OnClickListener, AudioRecorder.OnStartListener, AudioRecorder.OnPauseListener {

    private static final String LOG_TAG = "PlayActivity";

    /**
     * Set only when the service connection arrives and null until then, which the duration,
     * position, seek and playing methods test for.
     */
    private PlayService mPlayService;
    /**
     * Also marks that setup has run: non-null means the service was started and bound, so setup
     * does this only once and onDestroy knows to unbind and stop it.
     */
    private Intent playIntent;

    private String mSongNumber;
    private TextView mSongName;
    private TextView mSinger;
    private TextView mLine1;
    private TextView mLine2;
    private CircleButton mRecordButton;

    /**
     * One highlight span shared by both lines; drawWord sets it again on a line's spannable to
     * widen the highlight as words are sung.
     */
    ForegroundColorSpan mHighlightSpan;
    /**
     * Spannable copies of the current text of mLine1 and mLine2, replaced on each line event,
     * which word events add the highlight to.
     */
    Spannable spannable1;
    Spannable spannable2;

    /**
     * False until the intro is hidden, so taps before then never show the controller.
     */
    private boolean mCanShowController = false;
    private CustomMediaController mediaController;
    private AudioRecorder mAudioRecorder;

    private ServiceConnection musicConnection;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks to the current orientation before the layout is set, so rotating the device does
        // not change it while the song plays.
        checkAndLockRotation();
        setContentView(R.layout.activity_play);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mSongName = (TextView) findViewById(R.id.txtSongName);
        mSinger = (TextView) findViewById(R.id.txtAuthor);
        mLine1 = (TextView) findViewById(R.id.line1);
        mLine2 = (TextView) findViewById(R.id.line2);
        mAdView = (AdView) findViewById(R.id.adView);
        mRecordButton = (CircleButton)findViewById(R.id.btnRecord);
        mRecordButton.setOnClickListener(this);
        // Opaque yellow, as ARGB 0xFFFFFF00.
        mHighlightSpan = new ForegroundColorSpan(0xFFFFFF00);

        Intent intent = getIntent();
        // The singer comes from the author extra, falling back to the singer extra when that is
        // missing or empty.
        String singer = intent.getStringExtra("author");
        if (singer == null || singer.isEmpty()) {
            singer = intent.getStringExtra("singer");
        }

        mSongNumber = intent.getStringExtra("songNumber");
        mSongName.setText(intent.getStringExtra("songName"));
        mSinger.setText(singer);
        // Events are received only when the song's data exists; otherwise the user is told, a
        // download is started and the activity finishes without registering.
        if (FileUtils.checkExistsSong(this, mSongNumber)) {
            AppMain.getEventBus().register(this);
        } else {
            showDataError();
            finish();
        }
        // The recording's storage path is built from the song name extra.
        mAudioRecorder = AppMain.getInstance().getAudioRecorder(FileUtils.getRecordStoragePath(this, intent.getStringExtra("songName")));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, but setup itself guards against starting and binding twice.
        setup();
    }

    /**
     * Requests whichever orientation the device has now; any other orientation value leaves the
     * request unchanged.
     */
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
     * Starts PlayService with the song number and binds to it. Playback is triggered from
     * onServiceConnected rather than here, because mPlayService is only set once the binder
     * arrives.
     */
    private void setup() {
        if (playIntent == null) {
            musicConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The binder is cast to PlayService's own binder type to reach the service
                    // object directly.
                    PlayService.MusicBind binder = (PlayService.MusicBind) service;
                    mPlayService = binder.getService();
                    startPlaying();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            playIntent = new Intent(this, PlayService.class);
            playIntent.putExtra("songNo", mSongNumber);
            startService(playIntent);
            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Fades the intro container from transparent to opaque over timeout milliseconds.
     */
    private void doIntroAnimation(long timeout) {
        View introContainer = findViewById(R.id.intro_container);
        ObjectAnimator showing = ObjectAnimator.ofFloat(introContainer, "alpha", 0F, 0.25F, 0.5F, 0.75F, 1F);
        showing.setDuration(timeout).start();
    }

    /**
     * Fades the intro out and opens the screen for use: a positive timeout takes one heart, the
     * controller is enabled and shown, and a banner ad is requested if ads are on. The ad view
     * becomes visible only after the ad loads.
     */
    private void hideIntro(long timeout) {
        View introContainer = findViewById(R.id.intro_container);
        ObjectAnimator hiding = ObjectAnimator.ofFloat(introContainer, "alpha", 1F, 0.7F, 0.5F, 0.25F, 0F);
        hiding.setDuration(timeout).start();
        if (timeout > 0) {
            HeartUtil.getInstance().decrease(1);
        }
        mCanShowController = true;
        showController();
        if (AppMain.getInstance().isShouldShowAds()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    showAds();
                }
            });
        }
    }

    /**
     * Fades the lyrics out over two seconds and finishes the activity when the fade ends, so the
     * screen closes only after the animation.
     */
    private void hideLyric() {
        View lyricContainer = findViewById(R.id.lyric_container);
        ObjectAnimator hiding = ObjectAnimator.ofFloat(lyricContainer, "alpha", 1F, 0.7F, 0.5F, 0.25F, 0F);
        hiding.setDuration(2000).start();
        hiding.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retVal = true;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            if (mediaController != null && mediaController.isShowing()) {
                mediaController.hide();
            } else {
                showController();
            }
        } else {
            retVal = super.onTouchEvent(event);
        }
        return retVal;
    }

    /**
     * On first use the controller is looked up from the layout and wired to this activity; after
     * that it is only shown, and only while the service reports playing.
     */
    protected void showController() {
        if (mCanShowController) {
            if (mediaController == null) {
                mediaController = (CustomMediaController) findViewById(R.id.mediaController);
                mediaController.setMediaPlayer(PlayActivity.this);
                mediaController.setEnabled(true);
                mediaController.setVisibility(View.VISIBLE);
            }
            if (mPlayService != null) {
                if (mPlayService.isPlaying()) {
                    mediaController.show();
                }
            }
        }
    }

    /**
     * Needs mPlayService, so it is called from onServiceConnected.
     */
    private void startPlaying() {
        mPlayService.playSong(mSongNumber);
    }

    @Override
    public void start() {
        mPlayService.resume();
    }

    @Override
    public void pause() {
        mPlayService.pause();
    }

    @Override
    public int getDuration() {
        return mPlayService != null ? mPlayService.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        // Also while paused, so the controller keeps the paused position.
        return mPlayService != null ? mPlayService.getPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        // Ignored unless the service is playing, so a seek while paused has no effect.
        if (mPlayService != null && mPlayService.isPlaying()) {
            mPlayService.seek(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        return mPlayService != null && mPlayService.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public void onDestroy() {
        // Unbinds and stops the service once setup has bound it, also when the connection has not
        // come yet. The bus is unregistered in every case.
        if (playIntent != null) {
            unbindService(musicConnection);
            stopService(playIntent);
        }
        AppMain.getEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Resumes only a song the service reports as paused, such as one paused by onPause.
        if (mPlayService != null && mPlayService.isPaused()) {
            mPlayService.resume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Leaving the screen pauses playback and ends any recording in progress.
        if (mPlayService != null && mPlayService.isPlaying()) {
            mPlayService.pause();
        }
        stopRecording();
        super.onPause();
    }

    /**
     * A line event replaces one of the two lines: lineNo 0 gives (0+1)%2 = 1 and goes to mLine1,
     * lineNo 1 gives 2%2 = 0 and goes to mLine2. A fresh spannable is kept so later word
     * highlights start from unhighlighted text.
     */
    public void onEventMainThread(KaraLineEvent event) {
        try {
            if (((event.lineNo + 1) % 2) == 0) {
                mLine2.setText(event.lineText);
                spannable2 = new SpannableStringBuilder(event.lineText);
            } else {
                mLine1.setText(event.lineText);
                spannable1 = new SpannableStringBuilder(event.lineText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A word whose line number is even is highlighted on mLine2, an odd one on mLine1. Any error,
     * such as a word arriving before its line's spannable exists, is caught and printed.
     */
    public void onEventMainThread(KaraWordEvent event) {
        try {
            if ((event.word.getLine() % 2) == 0) {
                drawWord(mLine2, event.word, spannable2);
            } else {
                drawWord(mLine1, event.word, spannable1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Highlights from the start of the line through the word: with getLineSpan 4 the span covers
     * characters 0 to 4, end index 5. Because the same span object is set again, the highlight
     * range grows rather than stacking.
     */
    private void drawWord(TextView line, TimeWord word, Spannable span) {
        int len = word.getLineSpan();
        span.setSpan(mHighlightSpan, 0, len + 1, 0);
        line.setText(span);
    }

    /**
     * At song end the lyrics fade out, which then finishes the activity, and any recording is
     * stopped.
     */
    public void onEvent(PlayCompleteEvent event) {
        hideLyric();
        stopRecording();
    }

    /**
     * The service could not find the song: tell the user, start a download, stop recording and
     * close.
     */
    public void onEvent(SongNotFoundError error) {
        showDataError();
        stopRecording();
        finish();
    }

    public void onEvent(IntroEvent event) {
        // SHOW fades the intro in; any other type hides it.
        if (event.type == IntroEvent.SHOW) {
            doIntroAnimation(event.timeout);
        } else {
            hideIntro(event.timeout);
        }
    }

    /**
     * Both callers finish this activity next, so the message is shown on the main activity; the
     * download uses the application context and the displayed song name.
     */
    private void showDataError() {
        Crouton.makeText(AppMain.getInstance().getMainActivity(), R.string.song_data_not_found, Style.INFO).show();
        FileUtils.downloadSong(getApplicationContext(), mSongNumber, mSongName.getText().toString());
    }

    private void showAds() {
        if (mAdView != null) {
            mAdView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts or resumes recording and lowers playback to 0.7 on both channels so the music sits
     * under the voice; a failure is only printed and leaves the volume as it was.
     */
    private void startRecording() {
        try {
            mAudioRecorder.start(this);
            mPlayService.setVolume(0.7f, 0.7f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses the recorder only while it is recording; pausing is what makes the recorder report
     * the saved file through onPaused.
     */
    private void stopRecording() {
        try {
            if (mAudioRecorder.getStatus() == AudioRecorder.Status.STATUS_RECORDING) {
                mAudioRecorder.pause(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnRecord) {
            if (mAudioRecorder.getStatus() == AudioRecorder.Status.STATUS_READY_TO_RECORD
                    || mAudioRecorder.getStatus() == AudioRecorder.Status.STATUS_RECORD_PAUSED) {
                startRecording();
            } else if (mAudioRecorder.getStatus() == AudioRecorder.Status.STATUS_RECORDING) {
                stopRecording();
            }
        }
    }

    @Override
    public void onStarted() {
        mRecordButton.setImageResource(R.drawable.ic_action_playback_pause);
        Crouton.makeText(this, R.string.start_recording, AppConfig.defaultInfoStyle()).show();
    }

    @Override
    public void onException(Exception e) {
        mRecordButton.setImageResource(R.drawable.ic_action_record);
        Crouton.makeText(this, R.string.record_error, AppConfig.defaultErrorStyle()).show();
    }

    @Override
    public void onPaused(String activeRecordFileName) {
        Log.d(LOG_TAG, activeRecordFileName);
        mRecordButton.setImageResource(R.drawable.ic_action_record);
        Crouton.makeText(this, getString(R.string.record_saved, activeRecordFileName), AppConfig.defaultInfoStyle()).show();
        AppMain.getEventBus().post(new RecordComplete());
    }
}
