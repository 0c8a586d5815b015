/*
 * Shows one image full screen in a subsampling, zoomable view: it inflates the layout, loads the
 * URI string passed as the "image" argument, and takes the rotation from the file's EXIF data.
 */
package torvador.net.mydiarymylife.camera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import torvador.net.mydiarymylife.R;

public final class FullImageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SubsamplingScaleImageView imageView = view.findViewById(R.id.view_gallery_imageView);
        // Needs arguments holding an "image" string: without arguments getArguments() returns null
        // and this line throws.
        imageView.setImage(ImageSource.uri(getArguments().getString("image")));
        imageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
    }

}
