/*
 * Hosts CameraDetailFragment for the "ImagePosition" extra, which defaults to 0 when absent.
 */
package torvador.net.mydiarymylife.camera.fullviewimage;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import torvador.net.mydiarymylife.R;

public class ImageDetailActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int id = getIntent().getIntExtra("ImagePosition", 0);

        CameraDetailFragment imageViewerFragment = (CameraDetailFragment) getSupportFragmentManager().findFragmentByTag("IMAGE_DETAIL_FRAGMENT");
        // On recreation the fragment is found by its tag, so it isn't added a second time.
        if (imageViewerFragment == null) {
            imageViewerFragment = CameraDetailFragment.newInstance(id);
            getSupportFragmentManager().beginTransaction()
                .add(R.id.image_detail_fragment_container,
                        imageViewerFragment,
                        "IMAGE_DETAIL_FRAGMENT")
                .commit();
        }

        // commit() only schedules the transaction, so this layout's container exists by the time
        // the fragment is attached.
        setContentView(R.layout.activity_image_detail);
    }

}
