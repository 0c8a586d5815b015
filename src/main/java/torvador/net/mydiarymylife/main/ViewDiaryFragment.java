/*
 * Shows one diary's entries in a pager and, when the diary's first alarm has non-empty text, shows
 * that text in a scrolling TextView with buttons to hide or show it. onViewCreated loads entries
 * and alarms from DiaryCache for the "id" argument, builds the EntryPagerAdapter and moves to the
 * tapped entry. onChanged reloads the same data and reattaches the adapter; the fragment is
 * registered for it from onCreate until onDestroy. The edit menu item opens NewDiaryActivity for
 * the same diary id.
 */
package torvador.net.mydiarymylife.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import torvador.net.mydiarymylife.HackyViewPager;
import torvador.net.mydiarymylife.R;
import torvador.net.mydiarymylife.camera.EntryPagerAdapter;
import torvador.net.mydiarymylife.model.Alarm;
import torvador.net.mydiarymylife.model.DiaryEntry;
import torvador.net.mydiarymylife.store.DiaryCache;

public final class ViewDiaryFragment extends Fragment implements DiaryCache.ChangeListener {
    HackyViewPager pager;
    TextView textView;
    ImageView showButton;
    ImageView hideButton;
    EntryPagerAdapter pagerAdapter;

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before any view exists, so onChanged may be called before
        // onViewCreated; its try block absorbs whatever that raises.
        DiaryCache.addListener(this);
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_diary, container, false);
        // setHasOptionsMenu makes the host call onCreateOptionsMenu. The toolbar then becomes the
        // action bar, which requires the host activity to be an AppCompatActivity.
        setHasOptionsMenu(true);

        Toolbar toolbar = view.findViewById(R.id.view_diary_toolbar);
        ((AppCompatActivity)this.getActivity()).setSupportActionBar(toolbar);

        return view;
    }


    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_view_diary, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Every item is reported as handled by returning true. Edit starts NewDiaryActivity only when
     * the "id" argument is not -1.
     */
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_diary: {
                if (getArguments() != null) {
                    long diaryId = getArguments().getLong("id");
                    if (diaryId != -1) {
                        Intent intent = new Intent(getActivity(), NewDiaryActivity.class);
                        intent.putExtra("CURRENT_DIARY_INDEX", diaryId);
                        getActivity().startActivity(intent);
                    }
                }
                break;
            }
        }
        return true;
    }

    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = view.findViewById(R.id.view_diary_viewpager);
        textView = view.findViewById(R.id.view_diary_text);
        showButton = view.findViewById(R.id.view_diary_entry_show);
        hideButton = view.findViewById(R.id.view_diary_entry_hide);

        List<DiaryEntry> entries = null;

        // Bundle.getInt returns 0 when the key is missing, so a bundle without "SELECTED_INDEX"
        // selects position 0 rather than -1.
        int selectedIndex = getArguments().getInt("SELECTED_INDEX");
        boolean hasAlarmNotes = false;
        textView.setVisibility(View.GONE);
        if (getArguments() != null) {
            long diaryId = getArguments().getLong("id");
            if (diaryId != -1) {
                entries = DiaryCache.loadRecords(diaryId);
                // Alarms are looked up by the diary id, and only the first alarm's entryText is
                // used as the notes.
                List<Alarm> alarmList = DiaryCache.getAlarms().get(diaryId);
                if(alarmList != null) {
                    String alarmNotes = alarmList.get(0).entryText;
                    if (alarmNotes.length() > 0) {
                        textView.setText(alarmNotes);
                        textView.setVisibility(View.VISIBLE);
                        textView.setMovementMethod(new ScrollingMovementMethod());
                        hasAlarmNotes = true;
                    }
                    else{
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        // With no diary id the pager is hidden and an empty list is still created, so the adapter
        // below always gets a list. With entries present, the hide button appears only if notes
        // were found. With an empty list the pager is just hidden.
        if (entries == null) {
            pager.setVisibility(View.GONE);
            entries = new ArrayList<>();
        } else if (entries.size() > 0) {
            if(hasAlarmNotes){
                hideButton.setVisibility(View.VISIBLE);
            }
        } else {
            pager.setVisibility(View.GONE);
        }

        pagerAdapter = new EntryPagerAdapter(getActivity().getSupportFragmentManager(), entries);
        pager.setAdapter(pagerAdapter);
        if (selectedIndex != -1) {
            // The list position is mirrored back to a page index: with 5 entries and selectedIndex
            // 1 the pager opens on page 3.
            pager.setCurrentItem(entries.size() - 1 - selectedIndex);
        }


        hideButton.setOnClickListener(v -> resetEntryView(selectedIndex, v));
        showButton.setOnClickListener(v -> showEditView(v));
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        DiaryCache.removeListener(this);
    }

    /**
     * The current page is read before the adapter is reattached and set again afterwards, so
     * rebuilding the pages keeps the user on the same entry.
     */
    private void resetEntryView(int selectedIndex, View v) {
        hideButton.setVisibility(View.GONE);
        showButton.setVisibility(View.VISIBLE);
        textView.setVisibility(View.GONE);
        int currentItem = pager.getCurrentItem();
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(currentItem);
    }

    /**
     * The pager is made visible as well, because it may have been hidden when onViewCreated found
     * no entries.
     */
    private void showEditView(View v) {
        showButton.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
        hideButton.setVisibility(View.VISIBLE);
        pager.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    /**
     * Repeats the loading done in onViewCreated, and also sets the show and hide buttons to match
     * whether the first alarm has notes.
     */
    @Override
    public final void onChanged() {
        if (isAdded()) {
            List<DiaryEntry> entries = null;
            try {
                if (getArguments() != null) {
                    long diaryId = getArguments().getLong("id");
                    if (diaryId != -1) {
                        entries = DiaryCache.loadRecords(diaryId);
                        List<Alarm> alarmList = DiaryCache.getAlarms().get(diaryId);
                        if(alarmList != null) {
                            String alarmNotes = alarmList.get(0).entryText;
                            if (alarmNotes.length() > 0) {
                                textView.setText(alarmNotes);
                                textView.setVisibility(View.VISIBLE);
                                textView.setMovementMethod(new ScrollingMovementMethod());
                                hideButton.setVisibility(View.VISIBLE);
                                showButton.setVisibility(View.GONE);
                            } else {
                                textView.setVisibility(View.GONE);
                                showButton.setVisibility(View.VISIBLE);
                                hideButton.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                // The new list is written into the adapter's field and the adapter is set again so
                // the pager rebuilds its pages. When there are no entries, the pager is hidden and
                // the adapter gets an empty list.
                if (entries != null && entries.size() > 0) {
                    pagerAdapter.entries = entries;
                    pager.setAdapter(pagerAdapter);
                    pager.setVisibility(View.VISIBLE);
                } else {
                    pager.setVisibility(View.GONE);
                    pagerAdapter.entries = new ArrayList<>();
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Nothing happens on selection; this fragment reacts only through onChanged.
     */
    @Override
    public final void onSelected() {
    }
}
