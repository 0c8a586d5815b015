/*
 * A framed thumbnail that shows selection states and an event marker by toggling overlay images
 * inflated from one layout. Every constructor calls initViews, which inflates that layout into
 * this frame and caches the child views plus a 10dp inset converted to pixels. showSelected and
 * showDeselected change the inner image's margins and which check overlays are visible, reusing
 * the shared params field each time.
 */
package torvador.net.mydiarymylife.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import torvador.net.mydiarymylife.R;

public class SelectableImageView extends FrameLayout {

    ImageView imageView;
    ImageView checkedView;
    ImageView uncheckedView;
    ImageView checkedSetupView;
    ImageView playView;

    int inset;

    FrameLayout.LayoutParams params;

    public SelectableImageView(Context context) {
        super(context);
        initViews();
    }

    public SelectableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SelectableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.imageview_selectable, this, true);

        imageView = findViewById(R.id.selectable_imageview);
        uncheckedView = findViewById(R.id.selectable_imageview_unchecked);
        checkedView = findViewById(R.id.selectable_imageview_checked);
        checkedSetupView = findViewById(R.id.selectable_imageview_checked_setup);
        playView = findViewById(R.id.selectable_imageview_play);

        // Converts 10 density-independent pixels to pixels, e.g. 20 px at a density of 2.0;
        // showSelected uses it as the left and top margin.
        inset = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics() );
    }

    public final void setEventMarker(boolean visible)
    {
        if(visible)
        {
            playView.setVisibility(VISIBLE);
        }
        else
        {
            // GONE instead of INVISIBLE, so the hidden marker takes no layout space.
            playView.setVisibility(GONE);
        }
    }

    public final void showSelected(boolean checked)
    {
        if(checked)
        {
            // Shifts the image right and down by the inset while the checked overlays show;
            // setLayoutParams is called so the new margins take effect on the next layout.
            params = (FrameLayout.LayoutParams)imageView.getLayoutParams();
            params.setMargins(inset, inset, 0, 0);
            imageView.setLayoutParams(params);
            uncheckedView.setVisibility(GONE);
            checkedSetupView.setVisibility(VISIBLE);
            checkedView.setVisibility(VISIBLE);
        }
        else
        {
            params = (FrameLayout.LayoutParams)imageView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            imageView.setLayoutParams(params);
            // Here the unselected state hides every check overlay, unlike showDeselected, which
            // shows the unchecked and setup overlays.
            uncheckedView.setVisibility(GONE);
            checkedSetupView.setVisibility(GONE);
            checkedView.setVisibility(GONE);
        }
    }

    public final void showDeselected()
    {
        params = (FrameLayout.LayoutParams)imageView.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        uncheckedView.setVisibility(VISIBLE);
        checkedSetupView.setVisibility(VISIBLE);
        checkedView.setVisibility(GONE);
    }
}
