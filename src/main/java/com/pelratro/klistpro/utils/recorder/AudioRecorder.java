/*
 * Drives one MediaRecorder per take. start picks a new take file and begins recording. pause stops
 * and releases the recorder and reports the take's file name. Status records which of the two
 * happened last. The recorder is released after every pause and after any failed start, so each
 * start builds a new recorder.
 */
package com.pelratro.klistpro.utils.recorder;

import android.media.MediaRecorder;

import java.io.File;

/**
 * Records the microphone as 3GP. Pausing saves the take; a start after a pause goes on in a new
 * take file beside the first one, so no saved take is overwritten.
 */
public class AudioRecorder {

    public enum Status {
        STATUS_READY_TO_RECORD,
        STATUS_RECORDING,
        STATUS_RECORD_PAUSED
    }

    public interface OnStartListener {
        void onStarted();
        void onException(Exception e);
    }

    public interface OnPauseListener {
        void onPaused(String activeRecordFileName);
        void onException(Exception e);
    }

    private final String mPath;
    private Status mStatus = Status.STATUS_READY_TO_RECORD;
    private MediaRecorder mRecorder;
    private File mActiveFile;

    public AudioRecorder(String path) {
        mPath = path;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void start(OnStartListener listener) {
        try {
            mActiveFile = nextTakeFile();
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mActiveFile.getPath());
            mRecorder.prepare();
            mRecorder.start();
            mStatus = Status.STATUS_RECORDING;
            listener.onStarted();
        } catch (Exception e) {
            // A failed start releases the partly set-up recorder, and mStatus keeps its earlier
            // value because it is only set after recording begins.
            release();
            listener.onException(e);
        }
    }

    public void pause(OnPauseListener listener) {
        // The status becomes paused even when stop fails.
        mStatus = Status.STATUS_RECORD_PAUSED;
        try {
            mRecorder.stop();
            listener.onPaused(mActiveFile.getName());
        } catch (Exception e) {
            listener.onException(e);
        } finally {
            release();
        }
    }

    private void release() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    private File nextTakeFile() {
        File file = new File(mPath);
        String base = mPath.substring(0, mPath.lastIndexOf('.'));
        // Takes are numbered from 2: if song.3gp exists, the next take is song_2.3gp, then
        // song_3.3gp. The active file is skipped even if nothing has been written to it yet.
        for (int take = 2; file.exists() || file.equals(mActiveFile); take++) {
            file = new File(base + "_" + take + ".3gp");
        }
        return file;
    }
}
