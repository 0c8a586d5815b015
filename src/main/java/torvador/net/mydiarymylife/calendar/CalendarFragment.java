/*
 * Shows a CalendarView above a list of the diaries dated to the chosen day. The chosen day is kept
 * as the dateKey string and looked up in DiaryCache's date map on each refresh, so the fragment
 * keeps no diaries of its own. The list is refreshed when the day changes, when the tab is
 * selected and when DiaryCache reports a change. Registration with the cache lasts from
 * onViewCreated to onDestroyView. Tapping a row opens the diary viewer with an id and a position.
 */
package torvador.net.mydiarymylife.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import torvador.net.mydiarymylife.R;
import torvador.net.mydiarymylife.main.DiaryListAdapter;
import torvador.net.mydiarymylife.main.ViewDiaryActivity;
import torvador.net.mydiarymylife.model.Diary;
import torvador.net.mydiarymylife.store.DiaryCache;

/**
 * Calendar tab: the diaries of the picked day, listed as on the diary tab.
 */
public final class CalendarFragment extends Fragment implements DiaryCache.ChangeListener,
        DiaryListAdapter.ListClickListener {

    CalendarView calendarView;
    RecyclerView recyclerView;
    DiaryListAdapter adapter;
    /** Day key as DiaryCache builds it: year-month-day, month counted from 0. */
    String dateKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        calendarView = view.findViewById(R.id.calendar_view);
        recyclerView = view.findViewById(R.id.calendar_diary_recyclerview);

        // Starts with an empty list; showDay below fills it before the first layout.
        adapter = new DiaryListAdapter(this, new ArrayList<>(), false, getContext(), this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // getDate is in milliseconds; Calendar.MONTH counts from 0, like the month the date-change
        // listener hands over, so both paths build the same key.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(calendarView.getDate());
        showDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        calendarView.setOnDateChangeListener((v, year, month, dayOfMonth) -> showDay(year, month, dayOfMonth));
        DiaryCache.addListener(this);
    }

    /** Lists the diaries of the day; month counts from 0. */
    void showDay(int year, int month, int dayOfMonth) {
        // For example year y, month 2 (March) and day 5 give the key "y-2-5", with no zero
        // padding.
        dateKey = year + "-" + month + "-" + dayOfMonth;
        onChanged();
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the view goes, so later cache changes no longer reach this fragment.
        DiaryCache.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onChanged() {
        // adapter is null until onViewCreated has run, and isAdded filters out calls that arrive
        // after the fragment is detached.
        if (isAdded() && adapter != null) {
            List<Diary> list = DiaryCache.getEntriesByDate().get(dateKey);
            // A day with no diaries gets an empty list, so the previous day's cards are cleared.
            adapter.entries = list != null ? list : new ArrayList<>();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Selecting the tab re-reads the day's list.
     */
    @Override
    public void onSelected() {
        onChanged();
    }

    /**
     * Forwards the id and position that the adapter reports for the tapped card or thumbnail.
     */
    @Override
    public void onItemClick(long id, int position) {
        Intent intent = new Intent(getActivity(), ViewDiaryActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("SELECTED_INDEX", position);
        startActivity(intent);
    }
}
