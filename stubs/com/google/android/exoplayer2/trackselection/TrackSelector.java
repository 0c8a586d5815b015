/*
 * Small stand-in for ExoPlayer 2, which is not served here: the choice of tracks to play.
 */
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
