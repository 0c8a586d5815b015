/*
 * Feeds a ViewPager one fragment per media entry, picking the fragment type from the entry's class
 * and passing the file path in its arguments. FragmentStatePagerAdapter builds pages on demand
 * through getItem and can restore them from saved state, so each page gets its data only from the
 * argument bundle.
 */
package torvador.net.mydiarymylife.camera;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import torvador.net.mydiarymylife.camera.video.VideoPlayerFragment;
import torvador.net.mydiarymylife.model.Audio;
import torvador.net.mydiarymylife.model.DiaryEntry;
import torvador.net.mydiarymylife.model.Event;
import torvador.net.mydiarymylife.model.Image;

/**
 * One page per entry, in list order: a photo in FullImageFragment, a video or an audio clip in
 * VideoPlayerFragment.
 */
public class EntryPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Public so callers can swap the list; getCount reads it on every call, and a null list gives
     * zero pages.
     */
    public List<DiaryEntry> entries;

    public EntryPagerAdapter(FragmentManager fm, List<DiaryEntry> entries) {
        super(fm);
        this.entries = entries;
    }

    @Override
    public Fragment getItem(int position) {
        DiaryEntry entry = entries.get(position);
        Bundle args = new Bundle();
        Fragment fragment;
        if (entry instanceof Image) {
            fragment = new FullImageFragment();
            args.putString("image", ((Image) entry).imagePath);
        } else {
            fragment = new VideoPlayerFragment();
            args.putString("path", entry instanceof Event
                    ? ((Event) entry).videoPath : ((Audio) entry).path);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return entries != null ? entries.size() : 0;
    }
}
