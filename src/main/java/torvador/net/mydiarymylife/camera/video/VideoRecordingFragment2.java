/*
 * Lets the user record a video with the system camera app and then plays it inline. A button click
 * checks storage read permission, requesting it with code 501 if missing, otherwise launching a
 * capture intent with code 500; a granted permission result launches the same intent. The capture
 * result is resolved through the MediaStore to a file path, kept in videoPath, and passed as the
 * "path" argument to a new VideoPlayerFragment that replaces the contents of the child container.
 */
package torvador.net.mydiarymylife.camera.video;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import torvador.net.mydiarymylife.R;

public class VideoRecordingFragment2 extends Fragment {

    Button takeVideoButton;
    ImageView thumbView;

    //keeps the recorded video path
    String videoPath="";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_video_recording2, container, false);
    }

    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

        takeVideoButton = v.findViewById(R.id.take_video);
        thumbView = v.findViewById(R.id.new_diary_video_thumb);

        takeVideoButton.setOnClickListener(view -> startVideoCapture(view));
    }

    private void startVideoCapture(View view)
    {
        // The check looks at read access alone; the request asks for read and write together.
        if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 501);
        }
        else
        {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            startActivityForResult(intent, 500);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode==501)
        {
            // Grant state is re-read from the system instead of from grantResults; when still
            // denied nothing happens and the user must tap again.
            if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)
            {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                startActivityForResult(intent, 500);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode)
        {
            case(500):
                //nothing was recorded (e.g. the capture was cancelled)
                if(data == null || data.getData() == null)
                {
                    break;
                }
                // The last path segment of the returned Uri is used as the row id, e.g. a Uri
                // ending in /42 yields "42", which the query matches against _ID.
                String videoId =data.getData().getLastPathSegment();
                Cursor cursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media._ID + " = ? ", new String[]{videoId}, null);
                String recordedVideoPath = "";
                if(cursor != null)
                {
                    try {
                        if (cursor.moveToFirst()) {
                            // The DATA column holds the file system path of the recording, which
                            // the player opens as a file Uri.
                            recordedVideoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                        }
                    } finally {
                        // Closed in finally so the cursor is released even if reading the column
                        // throws.
                        cursor.close();
                    }
                }
                // Stays empty when the cursor is null or holds no row, in which case the player
                // fragment gets an empty path and prepares nothing.
                videoPath=recordedVideoPath;

                VideoPlayerFragment playerFragment = new VideoPlayerFragment();
                Bundle bundle = new Bundle();
                bundle.putString("path", videoPath);
                playerFragment.setArguments(bundle);

                // Replacing instead of adding means each new recording swaps out the previous
                // player fragment in the child container.
                getChildFragmentManager().beginTransaction().replace(R.id.fragment_container_exo, playerFragment).commit();

                break;
        }
    }


}
