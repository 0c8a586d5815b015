/*
 * Binds each Diary to a card that shows its date string, the text of its first Entry row and a
 * horizontal strip of media thumbnails. The text comes from DiaryCache.getAlarms, keyed by diary
 * id, and the media from DiaryCache.loadRecords. Both are read at bind time, so a rebind after the
 * cache changes shows current data. Taps on the card or a thumbnail reach the ListClickListener
 * with the diary id.
 */
package torvador.net.mydiarymylife.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import torvador.net.mydiarymylife.R;
import torvador.net.mydiarymylife.model.Alarm;
import torvador.net.mydiarymylife.model.Diary;
import torvador.net.mydiarymylife.model.DiaryEntry;
import torvador.net.mydiarymylife.store.DiaryCache;

/**
 * One card per diary, in the cache's order (newest first): its date, its first text and a strip
 * of its entries' thumbnails.
 */
public final class DiaryListAdapter extends RecyclerView.Adapter {

    public List<Diary> entries;
    public ListClickListener clickListener;
    Context context;

    public DiaryListAdapter(ListClickListener clickListener, List<Diary> entries, boolean readOnly,
                            Context context, DiaryCache.ChangeListener store) {
        this.clickListener = clickListener;
        this.entries = entries;
        this.context = context;
    }

    @Override
    public final int getItemCount() {
        if (entries != null) {
            return entries.size();
        } else {
            return 0;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each card gets its horizontal layout manager once, when the card is created; the
        // thumbnail adapter is replaced on every bind instead.
        CardView v = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.card_main_diary, parent, false);
        RecyclerView thumbs = v.findViewById(R.id.main_diary_card_thumbs);
        thumbs.setLayoutManager(new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, false));
        return new DiaryViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CardView cardView = ((DiaryViewHolder) holder).cardView;
        TextView dateText = cardView.findViewById(R.id.main_diary_card_date);
        TextView bodyText = cardView.findViewById(R.id.main_diary_card_text);
        RecyclerView thumbs = cardView.findViewById(R.id.main_diary_card_thumbs);

        Diary diary = entries.get(position);
        dateText.setText(diary.entryDateString);
        String text = "";
        // Text rows for this diary; only the first one is shown, and a diary without any shows no
        // text line.
        List<Alarm> alarmList = DiaryCache.getAlarms().get(diary.id);
        if (alarmList != null && alarmList.size() > 0) {
            text = alarmList.get(0).entryText;
        }
        bodyText.setText(text);
        // GONE rather than INVISIBLE, so a card without text also loses the space of the empty
        // line.
        bodyText.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);

        // Loaded on each bind; with 3 records, a tap on thumbnail index 0 is reported as position
        // 2, and index 2 as position 0.
        final List<DiaryEntry> records = DiaryCache.loadRecords(diary.id);
        // The thumbnail strip reports an index into records; the viewer expects the row position
        // in the newest-first strip, as it turns it back with entries.size() - 1 - position.
        thumbs.setAdapter(new DiaryThumbAdapter(diary.id,
                (entryId, index) -> clickListener.onItemClick(diary.id, records.size() - 1 - index),
                records, context));
        // Set again on every bind because a recycled card would otherwise keep the previous
        // diary's listener.
        cardView.setOnClickListener(new ItemClickListener(this, diary.id));
    }

    /**
     * Implemented by the list screens; they receive the diary id and the converted thumbnail
     * position.
     */
    public interface ListClickListener {
        void onItemClick(long id, int position);
    }

    /**
     * Keeps the card so that bind can find the child views inside it.
     */
    public static final class DiaryViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;

        public DiaryViewHolder(CardView v) {
            super(v);
            cardView = v;
        }
    }
}
