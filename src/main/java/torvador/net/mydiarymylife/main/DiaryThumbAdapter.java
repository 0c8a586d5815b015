/*
 * Binds diary entries to thumbnail cards in reverse list order, so the last entry in the list is
 * shown first. Audio entries show a fixed audio icon. Image and Event entries load their stored
 * path through Glide with a center crop, and Event cards also show a play overlay. A card tap
 * sends the entry's id and its list index, not its display position, to OnEntryClickListener.
 */
package torvador.net.mydiarymylife.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import torvador.net.mydiarymylife.R;
import torvador.net.mydiarymylife.model.Audio;
import torvador.net.mydiarymylife.model.DiaryEntry;
import torvador.net.mydiarymylife.model.Event;
import torvador.net.mydiarymylife.model.Image;

public final class DiaryThumbAdapter extends RecyclerView.Adapter {

    List<DiaryEntry> entries;
    OnEntryClickListener clickListener;
    Context context;
    long diaryId;

    public DiaryThumbAdapter(long diaryId, OnEntryClickListener clickListener, List<DiaryEntry> entries, Context context) {
        this.diaryId = diaryId;
        this.clickListener = clickListener;
        this.entries = entries;
        this.context = context;
    }

    /**
     * adapterPosition here is the list index (reversePos) captured at bind time, so entries.get
     * finds the entry that was drawn on the card.
     */
    private void onEntryTapped(int adapterPosition, View v) {
        clickListener.onEntryClick(entries.get(adapterPosition).getId(), adapterPosition);
    }

    @Override
    public final int getItemCount() {
        // A null list is reported as zero items, so the RecyclerView simply stays empty.
        if (entries != null) {
            return entries.size();
        } else {
            return 0;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CardView v = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.card_main_diary_thumb, parent, false);
        return new ThumbViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CardView cardView = ((ThumbViewHolder) holder).cardView;

        ImageView overlayImage =cardView.findViewById(R.id.main_diary_imageview_play);
        ImageView imageView = cardView.findViewById(R.id.main_diary_thumb_image);

        // The display position is mirrored into a list index: with 5 entries, position 0 binds
        // index 4 and position 4 binds index 0.
        int reversePos = entries.size() - 1 - position;
        DiaryEntry e = entries.get(reversePos);

        if (e instanceof Audio) {
            Glide.with(context)
                    .load(R.drawable.round_audiotrack_black_36)
                    .into(imageView);
        } else {
            // Entries that are neither Image nor Event keep the initial uri value for the Glide
            // load.
            String uri = "";
            if (e instanceof Image) {
                uri = ((Image) e).imagePath;
            } else if (e instanceof Event) {
                uri = ((Event) e).videoPath;
            }
            Glide.with(context)
                    .load(uri)
                    .apply(RequestOptions.centerCropTransform())
                    .into(imageView);
        }
        // The overlay is set on both branches because a recycled card would otherwise keep the
        // visibility from its previous entry.
        if(e instanceof Event){
            overlayImage.setVisibility(View.VISIBLE);
        }else{
            overlayImage.setVisibility(View.GONE);
        }
        // The click listener is replaced on every bind, so a recycled card always reports the
        // entry it currently shows.
        cardView.setOnClickListener(v -> onEntryTapped(reversePos, v));
    }

    public interface OnEntryClickListener {
        void onEntryClick(long id, int adapterPosition);
    }

    public static final class ThumbViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;

        public ThumbViewHolder(CardView v) {
            super(v);
            cardView = v;
        }
    }
}
