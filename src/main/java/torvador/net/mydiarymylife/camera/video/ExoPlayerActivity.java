/*
 * Sets the activity layout and, only on a fresh start, adds a FixedPathVideoFragment into its
 * container, which then plays the video.
 */
package torvador.net.mydiarymylife.camera.video;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import torvador.net.mydiarymylife.R;

public class ExoPlayerActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);

        // On recreation the fragment manager restores the earlier fragment, so adding another
        // would duplicate it.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().add(R.id.exoplayer_frament_container, new FixedPathVideoFragment()).commit();
        }
    }
}
