/*
 * Small stand-in for ExoPlayer 2, which is not served here: a player over
 * android.media.MediaPlayer that draws on the surface of a PlayerView.
 */
package com.google.android.exoplayer2;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;

public class SimpleExoPlayer {

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private SurfaceView surfaceView;
    private boolean prepared;
    private boolean playWhenReady;
    private boolean released;
    private Runnable stateListener;

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (!released) mediaPlayer.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (!released) mediaPlayer.setDisplay(null);
        }
    };

    SimpleExoPlayer() {
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (playWhenReady) mp.start();
            notifyState();
        });
        // At the end the player rewinds and waits, so the next play starts from the beginning.
        mediaPlayer.setOnCompletionListener(mp -> {
            // ExoPlayer instead stays at the end in its ended state with playWhenReady unchanged.
            // This stub clears playWhenReady and seeks to 0.
            playWhenReady = false;
            mp.seekTo(0);
            notifyState();
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            // ExoPlayer reports a failure to its listeners as a player error and keeps
            // playWhenReady. This stub drops the error, clears playWhenReady, and only runs the
            // state listener.
            prepared = false;
            playWhenReady = false;
            notifyState();
            return true;
        });
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> notifyState());
    }

    /** Opens the source; a source that cannot be opened leaves the player idle, as a failed load does. */
    public void prepare(MediaSource mediaSource) {
        if (released) return;
        prepared = false;
        try {
            mediaPlayer.reset();
            attachDisplay();
            mediaSource.prepareSource(mediaPlayer);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            playWhenReady = false;
        }
        notifyState();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (released) return;
        this.playWhenReady = playWhenReady;
        if (prepared) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        notifyState();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void release() {
        if (released) return;
        clearVideoSurfaceView(surfaceView);
        released = true;
        prepared = false;
        playWhenReady = false;
        mediaPlayer.release();
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        clearVideoSurfaceView(this.surfaceView);
        this.surfaceView = surfaceView;
        if (surfaceView != null) {
            surfaceView.getHolder().addCallback(surfaceCallback);
            attachDisplay();
        }
    }

    public void clearVideoSurfaceView(SurfaceView surfaceView) {
        if (surfaceView == null || surfaceView != this.surfaceView) return;
        surfaceView.getHolder().removeCallback(surfaceCallback);
        this.surfaceView = null;
        if (!released) mediaPlayer.setDisplay(null);
    }

    /** Width of the video being played, 0 while unknown or for sound alone. */
    public int getVideoWidth() {
        return prepared ? mediaPlayer.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return prepared ? mediaPlayer.getVideoHeight() : 0;
    }

    /** Told when playing starts or stops and when the video size becomes known. */
    public void setStateListener(Runnable stateListener) {
        this.stateListener = stateListener;
    }

    private void attachDisplay() {
        if (surfaceView != null && surfaceView.getHolder().getSurface() != null
                && surfaceView.getHolder().getSurface().isValid()) {
            mediaPlayer.setDisplay(surfaceView.getHolder());
        }
    }

    private void notifyState() {
        if (stateListener != null) stateListener.run();
    }
}
