/*
 * Shows the diary list in a vertical RecyclerView, or a splash panel when DiaryCache holds no
 * entries. Both the splash and the add button open NewDiaryActivity. onViewCreated finds the views
 * and builds the adapter, then registers with DiaryCache so that onChanged can load the cache's
 * current list into the adapter and refresh it. onDestroy unregisters. Item taps come back through
 * ListClickListener.onItemClick, which starts ViewDiaryActivity with the diary id and the tapped
 * position.
 */
package torvador.net.mydiarymylife.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import torvador.net.mydiarymylife.R;
import torvador.net.mydiarymylife.model.Diary;
import torvador.net.mydiarymylife.store.DiaryCache;

public final class DiaryMainFragment extends Fragment implements DiaryCache.ChangeListener, DiaryListAdapter.ListClickListener {

    // true once the views exist; onChanged() checks it before touching them
    private boolean viewCreated = false;
    RecyclerView recyclerView;
    LinearLayout splashView;
    DiaryListAdapter adapter;
    FloatingActionButton addButton;

    public DiaryMainFragment() {
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_diary_main, container, false);
    }

    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.diary_main_recyclerview);
        splashView = view.findViewById(R.id.main_diary_splashScreen);
        splashView.setOnClickListener(view1 -> onSplashClick(view1));
        addButton = view.findViewById(R.id.main_diary_button_add_new);
        addButton.setOnClickListener(view1 -> onAddClick(view1));

        // The splash is hidden as soon as the cache has at least one entry; with zero entries the
        // user sees only the splash prompt to create a diary.
        if (DiaryCache.getEntries().size() > 0) {
            splashView.setVisibility(View.GONE);
        } else {
            splashView.setVisibility(View.VISIBLE);
        }

        List<Diary> diaryList = DiaryCache.getEntries();
        Context context = this.getContext();
        // The adapter is given the same list object the cache returned here; onChanged later
        // replaces it with whatever getEntries returns at that time.
        adapter = new DiaryListAdapter(this, diaryList, false, context, this);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The flag is set and the listener added only after the splash and adapter fields are
        // assigned, so any cache change that reaches onChanged finds them ready.
        viewCreated = true;
        DiaryCache.addListener(this);
    }

    private void onSplashClick(View v) {
        final Intent intent = new Intent(getActivity(), NewDiaryActivity.class);
        startActivity(intent);
    }

    private void onAddClick(View v) {
        final Intent intent = new Intent(getActivity(), NewDiaryActivity.class);
        startActivity(intent);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // This undoes the addListener call made in onViewCreated, so the cache stops calling
        // onChanged on this fragment.
        DiaryCache.removeListener(this);
    }

    @Override
    public final void onChanged() {
        // isAdded guards against callbacks after the fragment has left its activity, and
        // viewCreated against callbacks before the views exist.
        if (isAdded() && viewCreated) {
            List<Diary> diaryList = DiaryCache.getEntries();
            if (diaryList != null && diaryList.size() > 0) {
                splashView.setVisibility(View.GONE);
            } else {
                splashView.setVisibility(View.VISIBLE);
            }
            // The adapter's list is swapped for the cache's current one before
            // notifyDataSetChanged, so every row is rebound from fresh data.
            adapter.entries = DiaryCache.getEntries();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only the splash visibility is updated here, without a viewCreated check, so this relies on
     * onViewCreated having already assigned splashView.
     */
    @Override
    public final void onSelected() {
        List<Diary> diaryList = DiaryCache.getEntries();
        if (diaryList != null && diaryList.size() > 0) {
            splashView.setVisibility(View.GONE);
        } else {
            splashView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(long id, int position) {
        Intent intent = new Intent(getActivity(), ViewDiaryActivity.class);
        // The "id" and "SELECTED_INDEX" keys are the ones ViewDiaryActivity reads, each with -1 as
        // its default.
        intent.putExtra("id", id);
        intent.putExtra("SELECTED_INDEX", position);
        startActivity(intent);
    }


}
