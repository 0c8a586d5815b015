/*
 * Pages through every record in DiaryCache, opening at the entry given by a gallery position.
 * newInstance stores that position under "ImagePosition". onCreateView reads the records, builds
 * the pager adapter on the activity's fragment manager, and turns the newest-first position into a
 * list index.
 */
package torvador.net.mydiarymylife.camera.fullviewimage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import torvador.net.mydiarymylife.R;
import torvador.net.mydiarymylife.camera.EntryPagerAdapter;
import torvador.net.mydiarymylife.model.DiaryEntry;
import torvador.net.mydiarymylife.store.DiaryCache;

public final class CameraDetailFragment extends Fragment {

    ViewPager viewPager;
    List<DiaryEntry> items;

    /**
     * Use this factory so that onCreateView finds the "ImagePosition" argument.
     */
    public static CameraDetailFragment newInstance(int id) {
        CameraDetailFragment cameraDetailFragment = new CameraDetailFragment();

        Bundle args = new Bundle();
        args.putInt("ImagePosition", id);
        cameraDetailFragment.setArguments(args);

        return cameraDetailFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_camera_detail, container, false);

        viewPager = v.findViewById(R.id.view_gallery_viewpager);
        // The records are read again each time the view is created.
        items = DiaryCache.getRecords();
        EntryPagerAdapter entryPagerAdapter = new EntryPagerAdapter(getActivity().getSupportFragmentManager(), items);

        viewPager.setAdapter(entryPagerAdapter);
        // ViewPager keeps up to three pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(3);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
            }
            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // Entries are shown newest first
        int shown = getArguments().getInt("ImagePosition");
        // Reverses the gallery's newest-first order: with 10 records, position 2 opens item 7.
        viewPager.setCurrentItem(items.size() - 1 - shown);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
