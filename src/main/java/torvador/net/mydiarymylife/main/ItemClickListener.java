/*
 * Click listener tied to one diary id that forwards clicks to the adapter's clickListener as
 * onItemClick, always with position 0.
 */
package torvador.net.mydiarymylife.main;

import android.view.View;

final class ItemClickListener implements View.OnClickListener {
    final long id;
    final DiaryListAdapter adapter;

    ItemClickListener(DiaryListAdapter adapter, long id) {
        this.adapter = adapter;
        this.id = id;
    }

    @Override
    public final void onClick(View v) {
        this.adapter.clickListener.onItemClick(this.id, 0);
    }
}
