/*
 * Plays one video from a hard-coded absolute file path on local storage. onCreateView inflates the
 * layout, onViewCreated finds the PlayerView and sets the path, and onStart builds a new player,
 * binds it to the view and, when the path is non-empty, prepares a file-based media source and
 * starts playback. onStop unbinds and releases that player, so each start and stop pair owns one
 * player instance.
 */
package torvador.net.mydiarymylife.camera.video;

import android.net.Uri;
import android.os.Bundle;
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

public final class FixedPathVideoFragment extends Fragment
{

    String videoPath="";
    PlayerView playerView;
    SimpleExoPlayer player;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //store the root view
        View rootView = inflater.inflate(R.layout.fragment_exo_player2, container, false);
        return rootView;
    }

    @Override
    public final void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

        playerView = v.findViewById(R.id.exo_player_view);

        // onStart reads this after onViewCreated has run, so the empty-path check there sees the
        // hard-coded path.
        videoPath="/storage/emulated/0/DCIM/Camera/VID_20181021_022622.mp4";
    }

    @Override
    public final void onStart()
    {
        super.onStart();

        player = ExoPlayerFactory.newSimpleInstance(getActivity(), new DefaultTrackSelector());
        playerView.setPlayer(player);

        // The user agent is built from the app name string, and this factory opens the file Uri
        // created below.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getActivity(), Util.getUserAgent(getActivity(), getString(R.string.app_name)));

        if(!videoPath.equals(""))
        {
            File videoFile = new File(videoPath);
            ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(videoFile));
            player.prepare(videoSource);
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public final void onStop() {

        // The view is detached before release so it keeps no reference to a released player; the
        // next onStart creates a fresh one.
        playerView.setPlayer(null);
        player.release();
        player = null;
        super.onStop();
    }
}
