/*
 * Lists diary entries as image cards, newest first, and runs a contextual action mode for
 * selecting and deleting them. A long press opens the action mode and sets the selecting flag;
 * clicks then toggle adapter positions in selectedPositions, and each toggle rebinds the card. A
 * tap on an action item copies the selection and the list and deletes on a background thread. The
 * entries are marked deleted there and the remaining list is posted to the main thread, which
 * swaps it in and tells the listener. The entries are then removed from DiaryCache, and a final
 * main-thread post notifies the cache's listeners.
 */
package torvador.net.mydiarymylife.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import torvador.net.mydiarymylife.R;
import torvador.net.mydiarymylife.concurrency.AppExecutors;
import torvador.net.mydiarymylife.customview.SelectableImageView;
import torvador.net.mydiarymylife.model.Audio;
import torvador.net.mydiarymylife.model.DiaryEntry;
import torvador.net.mydiarymylife.model.Event;
import torvador.net.mydiarymylife.model.Image;
import torvador.net.mydiarymylife.store.DiaryCache;

public class GalleryAdapter extends RecyclerView.Adapter  {

    public interface OnSelectionListener {
        void onItemsDeleted(List<DiaryEntry> items, List<DiaryEntry> deletedItems);
        void onItemClick(int position);
    }

    OnSelectionListener listener;
    public List<DiaryEntry> items;
    Context hostContext;
    public ActionMode.Callback actionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_actionmode_gallery, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Reset to false by finishDeletion and by onDestroyActionMode.
            pendingDelete = true;
            // With nothing selected, the action mode just ends and nothing is deleted.
            if (selectedPositions.size() > 0) {
                // Copies of the selection and the shown list, so taps and adds on the main thread
                // while the background loop runs change neither.
                final Set<Integer> selectedPositions = new HashSet<>(GalleryAdapter.this.selectedPositions.keySet());
                final List<DiaryEntry> shown = new ArrayList<>(items);
                Runnable runnable = () -> deleteItems(selectedPositions, shown);
                // The diary pager stops the executors while the editor is in front of it.
                AppExecutors.start();
                AppExecutors.background.submit(runnable);
            } else {
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
            return true;
        }

        /** Runs on a background thread to delete the selected entries */
        private void deleteItems(Set<Integer> selectedPositions, List<DiaryEntry> shown) {
            // Starts at the last position and drops to the smallest selected position;
            // finishDeletion refreshes from there down. With 5 entries and positions {3, 1}
            // selected, min ends at 1.
            int min = shown.size()-1;
            List<DiaryEntry> deleted = new ArrayList<>();
            // Stays null when the loops below fail, so the adapter keeps its list.
            List<DiaryEntry> filtered = null;
            try {
                // Keys are adapter positions, so position p maps to list index size-1-p: with 5
                // entries, positions 3 and 1 give indexes 1 and 3. A position out of range throws
                // and leaves filtered null.
                for (Integer selectedPosition : selectedPositions) {
                    if (selectedPosition < min) min = selectedPosition;
                    DiaryEntry item =
                            shown.get(shown.size() -1 - selectedPosition);
                    item.markDeleted();
                    deleted.add(item);
                }
                // Keeps every entry not marked deleted, in list order, so selected entries drop
                // out whatever order the set yields them in.
                List<DiaryEntry> remaining = new ArrayList<>();
                for (DiaryEntry it : shown) {
                    if (!it.isDeleted()) {
                        remaining.add(it);
                    }
                }
                filtered = remaining;
            } catch (Exception e){
            }
            final int position = min;
            final List<DiaryEntry> remaining = filtered;
            // The list swap is posted before the cache work, so the main thread runs it while
            // DiaryCache is still deleting.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> finishDeletion(remaining, deleted, position));
            try {
                // Uses the application context taken in the constructor, not the host activity.
                DiaryCache.deleteRecords(context, deleted);
                DiaryCache.rebuildRecords();
            } catch (Exception e){
            }
            // Posted only after the cache delete and rebuild have returned, so listeners are told
            // last.
            Handler differ = new Handler(Looper.getMainLooper());
            differ.post(() -> {notifyDeleted();});
        }

        // Runs on the main thread. If the background loops failed, remaining is null and the old
        // list stays, but the listener still receives the entries that were marked deleted. Ending
        // the action mode here leads on to onDestroyActionMode.
        private void finishDeletion(List<DiaryEntry> remaining, List<DiaryEntry> deleted,
                                    int position) {
            try {
                pendingDelete = false;
                if (remaining != null) {
                    items = remaining;
                }
                listener.onItemsDeleted(items, deleted);
                selectedPositions.clear();
                // Cards from the lowest selected position onward are rebound against the new list.
                GalleryAdapter.this.notifyItemRangeChanged(position, items.size());
                if (actionMode != null) {
                    actionMode.finish();
                }
            } catch (Exception e) {}
        }

        private void notifyDeleted() {
            // Passes the change listener given to the constructor.
            DiaryCache.notifyListeners (store);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            try {
                int min = items.size()-1;
                for (Integer selectedPosition : selectedPositions.keySet()) {
                    if (selectedPosition < min) min = selectedPosition;
                }

                selecting = false;
                pendingDelete = false;
                selectedPositions.clear();
                notifyDataSetChanged();
            } catch (Exception e) {
                selectedPositions.clear();
                notifyDataSetChanged();
            }
            // Repeated outside the try so the flags are reset even if the block above throws.
            selecting = false;
            pendingDelete = false;
            // Lets the next long press start a new action mode, since startSelectionMode checks
            // for null.
            actionMode = null;
        }
    };
    /**
     * Not null while the contextual action mode is showing.
     */
    public ActionMode actionMode;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Application Context */
    Context context = null;
    public boolean multiSelect = false;
    /**
     * While true, binding shows each card's selection state and a click toggles selection instead
     * of opening the entry.
     */
    boolean selecting = false;
    boolean pendingDelete = false;
    /**
     * Keys are adapter positions, which count from the newest entry; only true is stored, and a
     * missing key means not selected.
     */
    Map<Integer, Boolean> selectedPositions = new HashMap<>();

    /**
     * Keeps only the card root; its child views are looked up on each bind.
     */
    public static final class ImageViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        public ImageViewHolder(CardView itemView) {
            super(itemView);
            this.cardView = itemView;
        }
    }

    /**
     * The given context must be an AppCompatActivity, because startSelectionMode casts it; it is
     * also used for Glide, while its application context goes to DiaryCache.
     */
    public GalleryAdapter(OnSelectionListener listener,
                          List<DiaryEntry> items,
                          Context context,
                          DiaryCache.ChangeListener store) {
        this.listener = listener;
        this.items = items;
        this.hostContext = context;
        this.context = hostContext.getApplicationContext();
        this.store = store;
    }

    boolean readOnly = false;
    boolean enableSorting;
    /**
     * Handed to DiaryCache.notifyListeners once a deletion has finished.
     */
    DiaryCache.ChangeListener store;
    long lastUpdated;

    /**
     * Same as the other constructor, but it also stores the read-only flag, sorting flag and
     * timestamp.
     */
    public GalleryAdapter(OnSelectionListener listener,
                          List<DiaryEntry> items,
                          Context context,
                          DiaryCache.ChangeListener store,
                          boolean readOnly,
                          boolean enableSorting,
                          long lastUpdated ) {
        this.listener = listener;
        this.items = items;
        this.hostContext = context;
        this.store = store;
        this.readOnly = readOnly;
        this.context = hostContext.getApplicationContext();
        this.lastUpdated = lastUpdated;
        this.enableSorting = enableSorting;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout's root must be a CardView; the cast below throws otherwise.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_image_diary, parent, false);
        CardView cardView = (CardView) v;
        GalleryAdapter.ImageViewHolder viewHolder = new GalleryAdapter.ImageViewHolder(cardView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@SuppressWarnings("NullableProblems") @NonNull RecyclerView.ViewHolder holder,
                                 final int position) {
        final CardView cardView = ((GalleryAdapter.ImageViewHolder) holder).cardView;
        ImageView imgLoading = cardView.findViewById(R.id.loading_image_view);
        // Hidden on each bind because holders are recycled; only an Image that is still loading
        // shows it again.
        imgLoading.setVisibility(View.GONE);

        // Entries are shown newest first
        final DiaryEntry item = items.get(items.size() - 1 - position);

        final SelectableImageView selectableImageView = cardView.findViewById(R.id.imageFrameLayout);
        final ImageView imageView = selectableImageView.findViewById(R.id.selectable_imageview);
        // Map.get returns null for positions never selected, and that counts as false.
        final boolean selected = selectedPositions.get(position)!=null
                ? selectedPositions.get(position) : false;

        if (selecting) {
            if (selected) {
                selectableImageView.showSelected(true);
            } else {
                selectableImageView.showDeselected();
            }
        } else {
            selectableImageView.showSelected(false);
        }

        // The thumbnail depends on the entry type: a fixed drawable for audio, the loading
        // animation or the image path for images, and the video path for events.
        if (item instanceof Audio) {
            Glide.with(hostContext)
                    .load(R.drawable.round_audiotrack_black_18)
                    .into(imageView);
        } else if (item instanceof Image) {
            Image image = (Image)item;
            if (image.loading) {
                imgLoading.setVisibility(View.VISIBLE);
                Glide.with(hostContext)
                        .load(R.drawable.loading)
                        .into(imgLoading);
            } else {
                imgLoading.setVisibility(View.GONE);
                Glide.with(hostContext)
                        .load(image.imagePath)
                        .apply(RequestOptions.centerCropTransform())
                        .into(imageView);
            }
        } else if (item instanceof Event) {
            Event event = (Event)item;
            Glide.with(hostContext)
                    .load(event.videoPath)
                    .apply(RequestOptions.centerCropTransform())
                    .into(imageView);
        }
        // Set on each bind, both ways, so a recycled card doesn't keep the event marker of its
        // previous entry.
        if (item instanceof Event) {
            selectableImageView.setEventMarker(true);
        } else {
            selectableImageView.setEventMarker(false);
        }

        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selecting) {
                    // selected was captured when the card was bound; each branch calls notifyItemChanged(position)
                    // so that bind runs again and the next click sees the new state.
                    if (selected) {
                        selectableImageView.showDeselected();
                        selectedPositions.remove(position);
                        notifyItemChanged(position);
                    } else {
                        selectableImageView.showSelected(true);
                        selectedPositions.put(position, true);
                        notifyItemChanged(position);
                    }
                } else {
                    // Converts back to a list index: with 5 entries, position 0 reports index 4.
                    listener.onItemClick(items.size()-1-position);
                }
            }
        });

        cardView.setLongClickable(true);

        cardView.setOnLongClickListener(view -> {
            startSelectionMode(selectableImageView, position, imageView, view);
            return true;
        });
    }

    /**
     * Only the first long press opens the action mode and records its position. Long presses while
     * the mode is open only mark the image view, and add nothing to selectedPositions.
     */
    private boolean startSelectionMode(@SuppressWarnings("NullableProblems") @NonNull SelectableImageView selectableImageView,
                                       int position,
                                       ImageView imageView,
                                       View view) {
        if (actionMode == null) {
            actionMode = ((AppCompatActivity)hostContext).startSupportActionMode(actionCallback);
            selectableImageView.showSelected(true);
            selecting = true;
            selectedPositions.put(position, true);
            pendingDelete = true;
            // Rebinds every card so that the unselected ones show the deselected state.
            notifyDataSetChanged();
        }
        imageView.setSelected(true);
        return true;
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty.
        if (items != null) return items.size();
        else return 0;
    }

}
