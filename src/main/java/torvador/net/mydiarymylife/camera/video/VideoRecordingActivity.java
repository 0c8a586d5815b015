/*
 * Activity shell that adds VideoRecordingFragment2 to its container when it is first created.
 */
package torvador.net.mydiarymylife.camera.video;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import torvador.net.mydiarymylife.R;

/**
 * Hosts VideoRecordingFragment2: record a video, then see it play.
 */
public class VideoRecordingActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_recording);
        // On recreation the fragment manager restores the existing fragment, so adding another
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.video_recording_container, new VideoRecordingFragment2()).commit();
        }
    }
}
