/*
 * Small stand-in for ExoPlayer 2, which is not served here: opens local files, content Uris and
 * http(s) streams, sending the given user agent with network requests.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.Collections;

public final class DefaultDataSourceFactory {

    private final Context context;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context.getApplicationContext();
        this.userAgent = userAgent;
    }

    /** Sets the Uri as the player's data source. */
    public void open(MediaPlayer player, Uri uri) throws IOException {
        // Real ExoPlayer builds DataSources; this stub feeds MediaPlayer.
        player.setDataSource(context, uri, Collections.singletonMap("User-Agent", userAgent));
    }
}
