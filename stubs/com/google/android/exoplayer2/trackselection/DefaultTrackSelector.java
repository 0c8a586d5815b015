/*
 * Small stand-in for ExoPlayer 2, which is not served here: the default choice of tracks, which
 * the platform player makes by itself.
 */
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector extends TrackSelector {

    public DefaultTrackSelector() {
    }
}
