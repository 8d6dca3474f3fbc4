/*
 * Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2), which no registry here serves: only
 * the members that the player calls, in the real API's names and forms.
 */
package com.google.android.exoplayer2;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;

/**
 * Renders nothing: prepare pulls the media through its data source on a loader thread, and the
 * position runs with the clock while playWhenReady is set.
 */
public class SimpleExoPlayer {

    private static final String TAG = "SimpleExoPlayer";

    private boolean playWhenReady;
    private long positionMs;
    private long playingSince;

    SimpleExoPlayer() {
    }

    public void prepare(final MediaSource mediaSource) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "loaded bytes: " + mediaSource.loadMedia());
                } catch (IOException e) {
                    Log.d(TAG, "load failed: " + e);
                }
            }
        }, "ExoPlayer:Loader").start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        positionMs = getCurrentPosition();
        playingSince = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
    }

    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        playingSince = SystemClock.elapsedRealtime();
    }

    public long getCurrentPosition() {
        return playWhenReady ? positionMs + SystemClock.elapsedRealtime() - playingSince : positionMs;
    }

    public void release() {
        playWhenReady = false;
    }
}
