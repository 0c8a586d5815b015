package torvador.net.mydiarymylife.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import torvador.net.mydiarymylife.R;
import torvador.net.mydiarymylife.camera.fullviewimage.ImageDetailActivity;
import torvador.net.mydiarymylife.model.DiaryEntry;
import torvador.net.mydiarymylife.store.DiaryCache;

/**
 * Gallery tab: every photo and video of all diaries, newest first.
 */
public final class CameraFragment extends Fragment implements DiaryCache.ChangeListener,
        GalleryAdapter.OnSelectionListener {

    RecyclerView recyclerView;
    GalleryAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.camera_gallery_recyclerview);
        // The adapter starts from the cache's current records list; onChanged swaps in a new one.
        adapter = new GalleryAdapter(this, DiaryCache.getRecords(), getActivity(), this);
        recyclerView.setAdapter(adapter);
        // Three thumbnails per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        DiaryCache.addListener(this);
    }

    @Override
    public void onDestroyView() {
        DiaryCache.removeListener(this);
        // Removed before the view is torn down so cache changes no longer reach this page.
        super.onDestroyView();
    }

    /** The records list is replaced whenever the cache rebuilds it, so it is read again. */
    @Override
    public void onChanged() {
        // Notifications can arrive while detached or before onViewCreated; they are ignored then.
        if (isAdded() && adapter != null) {
            adapter.items = DiaryCache.getRecords();
            adapter.notifyDataSetChanged();
        }
    }

    /** Sent to this page after its own deletion has been stored. */
    @Override
    public void onSelected() {
        onChanged();
    }

    /**
     * position is the list index; the detail screen takes the newest-first grid position.
     */
    @Override
    public void onItemClick(int position) {
        Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
        // Example: with 3 items, list index 0 opens position 2.
        intent.putExtra("ImagePosition", adapter.items.size() - 1 - position);
        startActivity(intent);
    }

    @Override
    public void onItemsDeleted(List<DiaryEntry> items, List<DiaryEntry> deletedItems) {
    }
}
