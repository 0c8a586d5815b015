/*
 * Records one microphone clip as AAC audio in an MPEG-4 file and hands its path back to the
 * caller. onCreate wires the single button and asks for the microphone permission up front. Each
 * tap then stops a running recording, starts one if the permission is granted, or asks for it
 * again. The recorder field doubles as the recording state: it is non-null only while a clip is
 * being written, and each way out of a recording releases it and clears it.
 */
package torvador.net.mydiarymylife.audio.v1;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;

import torvador.net.mydiarymylife.R;

/**
 * Records one audio clip. Stopping returns RESULT_OK with the file path in the "outputpath"
 * extra; leaving any other way returns RESULT_CANCELED.
 */
public class AudioRecordingActivityV1 extends AppCompatActivity {
    /**
     * Passed to requestPermissions; no permission-result callback is overridden here, so a grant
     * only takes effect on the next tap, which checks the permission again.
     */
    private static final int RECORD_AUDIO_PERMISSION_REQUEST_CODE = 601;
    /**
     * Non-null only while recording; onRecordClick branches on it to choose between stop and
     * start.
     */
    MediaRecorder recorder;
    String outputPath;
    Button recordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_recording_v1);
        recordButton = findViewById(R.id.audio_record_button);
        recordButton.setOnClickListener(v -> onRecordClick());
        if (!hasPermission()) {
            requestPermission();
        }
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                RECORD_AUDIO_PERMISSION_REQUEST_CODE);
    }

    private void onRecordClick() {
        if (recorder != null) {
            stopRecording();
        } else if (hasPermission()) {
            startRecording();
        } else {
            requestPermission();
        }
    }

    private void startRecording() {
        // getExternalFilesDir returns null when shared storage is unavailable, so the app's cache
        // directory is used instead.
        File dir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            dir = getCacheDir();
        }
        // The millisecond timestamp keeps clip names distinct for recordings started at different
        // moments.
        outputPath = new File(dir, "audio_" + System.currentTimeMillis() + ".m4a").getAbsolutePath();
        recorder = new MediaRecorder();
        // MediaRecorder needs source, then output format, then encoder, then output file, all
        // before prepare; calling them out of this order throws IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(outputPath);
        try {
            recorder.prepare();
            recorder.start();
            recordButton.setText(R.string.audio_stop);
        } catch (IOException | RuntimeException e) {
            // If prepare or start fails, the recorder is released and cleared so the next tap
            // starts afresh; the button keeps its record label.
            recorder.release();
            recorder = null;
        }
    }

    private void stopRecording() {
        try {
            recorder.stop();
            // Only reached when stop succeeded, so the caller gets a path only for a finished
            // file.
            setResult(RESULT_OK, new Intent().putExtra("outputpath", outputPath));
        } catch (RuntimeException e) {
            // Stopped before any audio was written: there is no clip to hand back.
        }
        // Release and finish run whether or not stop succeeded.
        recorder.release();
        recorder = null;
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers leaving the screen mid-recording: the native recorder is freed and no result is
        // set.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
