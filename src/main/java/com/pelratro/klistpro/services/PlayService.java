package com.pelratro.klistpro.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.pelratro.klistpro.AppMain;
import com.pelratro.klistpro.events.IntroEvent;
import com.pelratro.klistpro.events.KaraLineEvent;
import com.pelratro.klistpro.events.KaraWordEvent;
import com.pelratro.klistpro.events.SongNotFoundError;
import com.pelratro.klistpro.services.media.AudioFocusHelper;
import com.pelratro.klistpro.services.media.MusicFocusable;
import com.pelratro.klistpro.services.media.PauseEvent;
import com.pelratro.klistpro.services.media.PlayCompleteEvent;
import com.pelratro.klistpro.utils.FileUtils;
import com.pelratro.klistpro.utils.LyricLine;
import com.pelratro.klistpro.utils.LyricProvider;
import com.pelratro.klistpro.utils.TimeWord;
import com.pelratro.klistpro.utils.Timer;
import com.pelratro.klistpro.utils.XmlLyricReader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays a song file with MediaPlayer, posts lyric word and line events that follow the playback
 * position, and responds to changes in audio focus.
 */
public class PlayService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MusicFocusable {

    private MediaPlayer mMusicPlayer;
    private IBinder musicBind = new MusicBind();
    private AudioFocusHelper mAudioFocusHelper;

    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    State mState = State.STATE_PREPARING;
    Long startDelay = 0L;
    private LyricProvider mLyricProvider;
    Handler introHandler;

    public static final String ACTION_PLAY = "com.pelratro.klistpro.PLAY";
    public static final String ACTION_RESUME = "com.pelratro.klistpro.RESUME";
    public static final String ACTION_STOP = "com.pelratro.klistpro.STOP";
    public static final String ACTION_CLOSE = "com.pelratro.klistpro.CLOSE";
    public static final int REQUIRE_INTRO_DELAY = 4000;
    public static final int DELAY_OFFSET = 100;
    public static final long INTERVAL = 10;
    String songNo;
    LyricTimer mTimer;

    @Override
    public void onCreate() {
        mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
    }

    /**
     * The first call creates and configures the player. Later calls reset it, so setDataSource can
     * be called again.
     */
    private void initPlayer() {
        if (mMusicPlayer == null) {
            mMusicPlayer = new MediaPlayer();
            mMusicPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMusicPlayer.setOnCompletionListener(this);
            mMusicPlayer.setOnErrorListener(this);
        } else {
            mMusicPlayer.reset();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(ACTION_PLAY)) {
                songNo = intent.getStringExtra("songNo");
                if (songNo != null) {
                    playSong(songNo);
                }
            } else if (action.equals(ACTION_RESUME)) {
                resume();
            } else if (action.equals(ACTION_STOP)) {
                pause();
            } else if (action.equals(ACTION_CLOSE)) {
                stopForeground(true);
                releaseResources(true);
                releaseAudioFocus();
                AppMain.getEventBus().post(new PlayCompleteEvent());
                stopSelf();
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public void playSong(String songNo) {
        this.songNo = songNo;
        mState = State.STATE_PREPARING;

        releaseResources(false);
        // Nothing of a song played before stays.
        cancelLyrics();
        try {
            File file = new File(FileUtils.getFullPathSong(getApplicationContext(), songNo));
            if (!file.exists()) {
                Log.d("PLAY", "File not exist." + file.getAbsolutePath());
                AppMain.getEventBus().post(new SongNotFoundError(songNo));
            } else {
                // Lyrics must load before the intro branch, because startDelay comes from the
                // first word's time.
                loadLyric();
                initPlayer();
                getAudioFocus();
                mMusicPlayer.setDataSource(getApplicationContext(), Uri.fromFile(file));
                mMusicPlayer.prepare();
                mMusicPlayer.start();
                mState = State.STATE_PLAYING;

                AppMain.getEventBus().post(new IntroEvent(IntroEvent.SHOW));
                // Times are in milliseconds. With a long intro, for example startDelay 10000, this
                // waits 6000, then posts IntroEvent(HIDE, 1333) and starts the timer 2000 later, at
                // 8000. With a short intro, for example 3000, it posts IntroEvent(HIDE, 1000) at
                // once and starts the timer after 1500.
                if (startDelay >= REQUIRE_INTRO_DELAY) {
                    introHandler = new Handler();
                    introHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppMain.getEventBus().post(new IntroEvent(IntroEvent.HIDE, 1333));
                            startTimer(2000);
                        }
                    }, startDelay - REQUIRE_INTRO_DELAY);
                } else {
                    AppMain.getEventBus().post(new IntroEvent(IntroEvent.HIDE, startDelay / 3));
                    startTimer(startDelay / 2);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the lyric timer and drops the pending intro callbacks and timer start.
     */
    private void cancelLyrics() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (introHandler != null)
            introHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Starts nothing when no lyrics are loaded. The start is posted on introHandler, bound to the
     * calling thread's looper, so that it is dropped with the intro callbacks.
     */
    private void startTimer(long delay) {
        if (mLyricProvider != null) {
            if (introHandler == null)
                introHandler = new Handler();
            introHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTimer = new LyricTimer(INTERVAL);
                    mTimer.start();
                }
            }, delay);
        }
    }

    /**
     * Acts only while audio is playing. The timer is paused so no lyric events fire while
     * paused.
     */
    public void pause() {
        if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
            mMusicPlayer.pause();
            if (mTimer != null) {
                mTimer.pause();
            }
            releaseResources(false);
            mState = State.STATE_PAUSE;
            AppMain.getEventBus().post(new PauseEvent());
        }
    }

    public boolean isPaused() {
        return mState == State.STATE_PAUSE;
    }

    /**
     * Ignored while preparing or stopped. Playback pauses while the player and the lyric cursor
     * move to the same position, then plays, also when it was paused before. Any pending intro
     * callback is dropped.
     */
    public void seek(int position) {
        if (mMusicPlayer != null && mState != State.STATE_PREPARING && mState != State.STATE_STOPPED) {
            mMusicPlayer.pause();
            mMusicPlayer.seekTo(position);

            if (mLyricProvider != null) {
                mLyricProvider.seekToTime(position);
            }

            if (introHandler != null)
                introHandler.removeCallbacksAndMessages(null);

            AppMain.getEventBus().post(new IntroEvent(IntroEvent.HIDE, 0));

            // Past the first word, an existing timer keeps running, or a new one starts. At or
            // before the first word, the opening lines are sent again. A paused timer runs again.
            // A song without lyrics has no timer.
            if (mLyricProvider != null) {
                if (position > startDelay) {
                    if (mTimer == null) {
                        mTimer = new LyricTimer(INTERVAL);
                    }
                } else {
                    if (mTimer != null) {
                        mTimer.sendInit();
                    } else {
                        mTimer = new LyricTimer(INTERVAL);
                    }
                }
                mTimer.start();
            }

            mState = State.STATE_PLAYING;
            mMusicPlayer.start();
        }
    }

    /**
     * Sets PLAYING before starting, so playback restarts if focus is regained later. Without
     * focus, prepareAndStart keeps the player paused.
     */
    public void resume() {
        mState = State.STATE_PLAYING;
        prepareAndStart();
        if (mTimer != null) {
            mTimer.resume();
        }
    }

    /**
     * A player in an invalid state counts as not playing.
     */
    public boolean isPlaying() {
        try {
            if (mMusicPlayer != null)
                return mMusicPlayer.isPlaying();
        } catch (IllegalStateException e) {

        }
        return false;
    }

    public int getPosition() {
        return mMusicPlayer != null ? mMusicPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mMusicPlayer != null ? mMusicPlayer.getDuration() : 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    /**
     * Returning false means onRebind is not called for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        releaseResources(true);
        return false;
    }

    /**
     * Stops and releases the player, gives up focus, stops the lyric timer, and only then notifies
     * listeners.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mState = State.STATE_STOPPED;
        stopForeground(true);
        releaseResources(true);
        releaseAudioFocus();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        AppMain.getEventBus().post(new PlayCompleteEvent());
    }

    /**
     * Returning false makes MediaPlayer call onCompletion after an error.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    enum State {
        STATE_PAUSE,
        STATE_PLAYING,
        STATE_STOPPED,
        STATE_PREPARING
    }

    @Override
    public void onDestroy() {
        cancelLyrics();
        stopForeground(true);
        releaseResources(true);
        releaseAudioFocus();
        super.onDestroy();
    }

    /**
     * Stops and releases the MediaPlayer when requested.
     *
     * @param releaseMediaPlayer Indicates whether the Media Player should also be released or not
     */
    private void releaseResources(boolean releaseMediaPlayer) {
        // release the player
        if (mMusicPlayer != null && releaseMediaPlayer) {
            // Errors from stop or release are swallowed. The field is cleared only if release
            // returns normally.
            try {
                if (mMusicPlayer.isPlaying()) {
                    mMusicPlayer.stop();
                }
                mMusicPlayer.release();
                mMusicPlayer = null;
            } catch (Exception e) {
            }
        }
    }

    // Audio focus
    private void getAudioFocus() {
        // request the audio focus
        if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus())
            mAudioFocus = AudioFocus.Focused;
    }

    /**
     * The focus state is reset only if abandoning focus succeeds.
     */
    private void releaseAudioFocus() {
        // give up the audio focus
        if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus())
            mAudioFocus = AudioFocus.NoFocusNoDuck;
    }

    @Override
    public void onGainedAudioFocus() {
        mAudioFocus = AudioFocus.Focused;

        if (mState == State.STATE_PLAYING) {
            prepareAndStart();
        }
    }

    /**
     * Adjusts only while audio is playing. When focus is lost without ducking, the player pauses
     * but mState stays PLAYING.
     */
    @Override
    public void onLostAudioFocus(boolean canDuck) {
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        // start/restart/pause media player with new focus settings
        if (mMusicPlayer != null && mMusicPlayer.isPlaying())
            prepareAndStart();
    }

    private void prepareAndStart() {
        if (mMusicPlayer != null) {
            if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
                // If we don't have audio focus and can't duck, we have to pause, even if mState
                // is State.Playing. But we stay in the Playing state so that we know we have to resume
                // playback once we get the focus back.
                if (mMusicPlayer.isPlaying()) mMusicPlayer.pause();
            } else {
                // Ducking lowers the volume to 10 percent.
                if (mAudioFocus == AudioFocus.NoFocusCanDuck)
                    mMusicPlayer.setVolume(0.1f, 0.1f);  // we'll be relatively quiet
                else
                    mMusicPlayer.setVolume(1.0f, 1.0f); // we can be loud

                if (!mMusicPlayer.isPlaying()) mMusicPlayer.start();
            }
        }
    }

    public void setVolume(float left, float right) {
        if (mMusicPlayer != null) {
            mMusicPlayer.setVolume(left, right);
        }
    }

    enum AudioFocus {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }

    public class MusicBind extends Binder {
        public PlayService getService() {
            return PlayService.this;
        }
    }

    /**
     * Without a lyric file the song has no lyric provider. startDelay is 0 unless the file has at
     * least one word.
     */
    private void loadLyric() throws IOException {
        mLyricProvider = null;
        startDelay = 0L;
        File f = new File(FileUtils.getFullPathLyric(getApplicationContext(), songNo));
        if (f.exists()) {
            XmlLyricReader reader = new XmlLyricReader();
            mLyricProvider = reader.load(new FileInputStream(f));
            if (mLyricProvider.getTotalWords() > 0) {
                startDelay = mLyricProvider.at(0).getPeriod();
            }
        }
    }

    /**
     * Checks the position every INTERVAL ms and posts each word once. Each post gets a new event
     * object, because the main thread may read an event after the next one is posted.
     */
    class LyricTimer extends Timer {

        private int currentLine = 1;
        private EventBus eventBus = AppMain.getEventBus();

        public LyricTimer(long period) {
            super(period);
            sendInit();
        }

        /**
         * Posts lines 0 and 1 to fill the display; a line that the file lacks is posted empty.
         */
        public void sendInit() {
            for (int lineNo = 0; lineNo <= 1; lineNo++) {
                KaraLineEvent lineEvent = new KaraLineEvent();
                lineEvent.lineNo = lineNo;
                LyricLine line = mLyricProvider.getLine(lineNo);
                lineEvent.lineText = line != null ? line.getText() : "";
                eventBus.post(lineEvent);
            }
        }

        @Override
        protected void onTick() {
            if (isPlaying()) {
                TimeWord w = mLyricProvider.current();
                // For example, a word timed at 5000 fires once the position reaches 4900, so the
                // highlight leads the audio by DELAY_OFFSET.
                if (mMusicPlayer.getCurrentPosition() >= w.getPeriod() - DELAY_OFFSET) {
                    KaraWordEvent wordEvent = new KaraWordEvent();
                    wordEvent.word = w;
                    eventBus.post(wordEvent);
                    mLyricProvider.next();

                    // A line event is posted only when the line number changes and the line
                    // exists. currentLine starts at 1 because sendInit has already shown lines 0
                    // and 1.
                    if (w.getLine() != currentLine) {
                        KaraLineEvent lineEvent = new KaraLineEvent();
                        lineEvent.lineNo = w.getLine();
                        LyricLine line = mLyricProvider.getLine(lineEvent.lineNo);
                        if (line != null) {
                            lineEvent.lineText = line.getText();
                            eventBus.post(lineEvent);
                            currentLine = w.getLine();
                        }
                    }
                }
            }
        }
    }
}
