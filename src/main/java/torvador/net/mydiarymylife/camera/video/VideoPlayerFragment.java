/*
 * Plays the video whose file path arrives in the "path" argument, prepared but paused. The
 * player's lifetime depends on platform level: above API 23 (M) it is built in onStart and
 * released in onStop, at or below it built in onResume and released in onPause. onResume also
 * builds it whenever it is null. initializePlayer and releasePlayer share the player field.
 * setUserVisibleHint pauses playback on visibility changes and records the time the page is
 * hidden.
 */
package torvador.net.mydiarymylife.camera.video;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

import torvador.net.mydiarymylife.R;

public final class VideoPlayerFragment extends Fragment
{
    //Strings
    String videoPath="";

    PlayerView playerView;
    SimpleExoPlayer player;
    /**
     * Application context taken in onAttach; setUserVisibleHint writes preferences through it.
     */
    Context appContext=null;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        //save the appcontext
        appContext = context.getApplicationContext();
    }

    /**
     * Requires arguments to be set before creation, as VideoRecordingFragment2 does; with no
     * arguments getArguments() returns null and this throws.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //get the video path from the recieved arguments
        videoPath = this.getArguments().getString("path");

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //store the root view
        View rootView = inflater.inflate(R.layout.fragment_exo_player, container, false);

        //get references to the view elements
        playerView = rootView.findViewById(R.id.exo_player_view);

        //return the root view
        return rootView;
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Both branches set play-when-ready to false; each call is wrapped so a player that is
        // still null throws into an empty catch instead of crashing.
        if (!isVisibleToUser) {

            try {
                // Stores the current epoch time in milliseconds under USER_LAST_ACTIVE_TIME when
                // the page becomes hidden.
                PreferenceManager.getDefaultSharedPreferences(appContext).edit().putLong("USER_LAST_ACTIVE_TIME", System.currentTimeMillis()).apply();
            } catch (Exception e) {
            }
            try {
                player.setPlayWhenReady(false);
            }
            catch (Exception e)
            {

            }
        }
        else {
            //the user is here
            try {
                player.setPlayWhenReady(false);
            }
            catch (Exception e)
            {

            }
        }
    }

    @Override
    public final void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        // Example: on API 28 the player is built here and onResume then sees a non-null player and
        // skips; on API 23 this is skipped and onResume builds it.
        if(Util.SDK_INT > Build.VERSION_CODES.M)
        {
            initializePlayer();

        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        // The null check rebuilds the player on newer platforms when onStart left none, for
        // example when creation threw and was swallowed.
        if ((Util.SDK_INT <= Build.VERSION_CODES.M || player == null)) {
            initializePlayer();
        }
    }

    private void initializePlayer()
    {
        try
        {
            player = ExoPlayerFactory.newSimpleInstance(getActivity(), new DefaultTrackSelector());
            playerView.setPlayer(player);

            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getActivity(), Util.getUserAgent(getActivity(), getString(R.string.app_name)));

            // An empty path leaves the player created and attached but unprepared, so there is
            // nothing to play.
            if(!videoPath.equals(""))
            {
                File videoFile = new File(videoPath);
                ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(videoFile));
                player.prepare(videoSource);
                // Prepared but left paused until something sets play-when-ready.
                player.setPlayWhenReady(false);
            }
        }
        catch (Exception ex)
        {

        }

    }

    private void releasePlayer()
    {
        // The null check lets release run more than once without harm, since player is cleared
        // after each release.
        if(player != null)
        {
            player.release();
            player = null;
        }
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        if (Util.SDK_INT <= Build.VERSION_CODES.M)
        {
            releasePlayer();
        }
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        if (Util.SDK_INT > Build.VERSION_CODES.M)
        {
            releasePlayer();
        }
    }

}
