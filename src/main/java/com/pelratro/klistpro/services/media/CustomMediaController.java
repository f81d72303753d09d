/*
 * Builds, in code, a horizontal bar with a play/pause button, a seek bar and a time label, and
 * drives a MediaPlayerControl given through setMediaPlayer. While the controller shows, mUpdater
 * refreshes the bar, the label and the button icon once a second. Calling hide or detaching from
 * the window stops these updates. A click toggles play and pause, and dragging the seek bar seeks
 * by its fraction of PROGRESS_MAX. setMediaPlayer must be called before the button or seek bar is
 * used, because those handlers call the player directly.
 */
package com.pelratro.klistpro.services.media;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * A media controller that shows inside the layout: a pause/play button, a seek bar and the
 * position, which follow the player while the controller shows.
 */
public class CustomMediaController extends LinearLayout implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * The seek bar works in thousandths of the duration, so its resolution does not depend on the
     * track's length.
     */
    private static final int PROGRESS_MAX = 1000;

    private MediaController.MediaPlayerControl mPlayer;
    private ImageButton mPauseButton;
    private SeekBar mProgress;
    private TextView mTime;

    private final Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Reschedules itself, so each show must first remove any pending run.
            postDelayed(this, 1000);
        }
    };

    public CustomMediaController(Context context) {
        this(context, null);
    }

    public CustomMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPauseButton = new ImageButton(context);
        mPauseButton.setOnClickListener(this);
        addView(mPauseButton);
        mProgress = new SeekBar(context);
        mProgress.setMax(PROGRESS_MAX);
        mProgress.setOnSeekBarChangeListener(this);
        addView(mProgress, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mTime = new TextView(context);
        mTime.setTextColor(Color.WHITE);
        addView(mTime);
    }

    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        mPlayer = player;
    }

    public void show() {
        setVisibility(VISIBLE);
        // Removing the pending run first keeps repeated show calls from stacking extra update
        // loops.
        removeCallbacks(mUpdater);
        mUpdater.run();
    }

    public void hide() {
        removeCallbacks(mUpdater);
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the once-a-second loop so it does not keep running after the view leaves the
        // window.
        removeCallbacks(mUpdater);
        super.onDetachedFromWindow();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mPauseButton.setEnabled(enabled);
        mProgress.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        updateProgress();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Only user drags seek. Long arithmetic avoids int overflow; e.g. progress 500 on a
            // 240000 ms track seeks to 240000 * 500 / 1000 = 120000 ms.
            mPlayer.seekTo((int) ((long) mPlayer.getDuration() * progress / PROGRESS_MAX));
            updateProgress();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void updateProgress() {
        if (mPlayer == null) {
            return;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // A duration of 0 or less leaves the bar unchanged, which avoids dividing by zero.
        if (duration > 0) {
            mProgress.setProgress((int) ((long) position * PROGRESS_MAX / duration));
        }
        mTime.setText(format(position) + " / " + format(duration));
        mPauseButton.setImageResource(mPlayer.isPlaying()
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private static String format(int ms) {
        // Whole minutes and zero-padded seconds; e.g. 125000 ms gives 125 s, shown as 2:05.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
