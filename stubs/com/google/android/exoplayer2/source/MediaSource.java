/*
 * Small stand-in for ExoPlayer 2, which is not served here: a piece of media the player can open.
 */
package com.google.android.exoplayer2.source;

import android.media.MediaPlayer;

import java.io.IOException;

public interface MediaSource {

    /** Sets this media as the data source of the platform player. */
    void prepareSource(MediaPlayer player) throws IOException;
}
