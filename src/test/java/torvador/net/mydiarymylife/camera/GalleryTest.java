/*
 * Robolectric tests of the gallery, calendar and video screens, driven through real activities and
 * fragments. The data is stored through DiaryCache, as the editor stores it. Each test starts from
 * an emptied cache and database. Helpers launch ViewPagerActivity and select a tab, fake a
 * calendar tap, lay out views at a fixed size so RecyclerViews create their children, and read the
 * database back with SQL. MediaPlayer is shadowed: every source reports a length of 1000 ms, and
 * each created player is recorded for the checks.
 */
package torvador.net.mydiarymylife.camera;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import torvador.net.mydiarymylife.R;
import torvador.net.mydiarymylife.TestSupport;
import torvador.net.mydiarymylife.calendar.CalendarFragment;
import torvador.net.mydiarymylife.camera.fullviewimage.ImageDetailActivity;
import torvador.net.mydiarymylife.camera.video.ExoPlayerActivity;
import torvador.net.mydiarymylife.camera.video.VideoPlayerFragment;
import torvador.net.mydiarymylife.camera.video.VideoRecordingActivity;
import torvador.net.mydiarymylife.concurrency.AppExecutors;
import torvador.net.mydiarymylife.database.DiaryDbHelper;
import torvador.net.mydiarymylife.main.ViewDiaryActivity;
import torvador.net.mydiarymylife.model.Alarm;
import torvador.net.mydiarymylife.model.Audio;
import torvador.net.mydiarymylife.model.Diary;
import torvador.net.mydiarymylife.model.DiaryEntry;
import torvador.net.mydiarymylife.model.Event;
import torvador.net.mydiarymylife.model.Image;
import torvador.net.mydiarymylife.navigation.ViewPagerActivity;
import torvador.net.mydiarymylife.store.DiaryCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gallery and calendar tabs, and the video screens. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    Context context;
    /**
     * Filled by the create listener in setUp in creation order, so the last element is the newest
     * player.
     */
    final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Cache contents and the open database survive from earlier tests in the sandbox, so they
        // are emptied first.
        TestSupport.restartProcess();
        context = RuntimeEnvironment.getApplication();
        // Every data source is reported as 1000 ms long with no preparation delay, so shadowed
        // players can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    // With the delete from the gallery
    @Test
    public void galleryShowsPhotosAndVideosOpensTheTappedOneAndDeletesSelected() throws Exception {
        // Two diaries in different months: the older one gets a photo, an audio clip and a video,
        // the newer one a photo, with addedTime rising in that order.
        long older = diary(date(2021, 0, 10, 9), "older");
        DiaryCache.addImage(new Image(0, older, "/p/one.jpg", 1000, false), context);
        DiaryCache.addAudio(new Audio(0, older, "/p/voice.m4a", null, 1500, false), context);
        DiaryCache.addEvent(new Event(0, older, "/p/clip.mp4", 2000, false), context);
        long newer = diary(date(2021, 1, 1, 9), "newer");
        DiaryCache.addImage(new Image(0, newer, "/p/two.jpg", 3000, false), context);
        // Tab 1 of the diary pager is the gallery.
        CameraFragment gallery = page(1, CameraFragment.class);
        RecyclerView grid = gallery.recyclerView;
        GalleryAdapter adapter = gallery.adapter;

        // Without a measure and layout pass the grid has no children to count or click.
        layout(grid);
        // Three cells for four stored entries: the audio clip is not among the gallery records.
        assertEquals(3, grid.getChildCount());
        // items is oldest first by addedTime; the grid shows it reversed, so child 0 is two.jpg
        // and child 2 is one.jpg.
        assertEquals("/p/two.jpg", path(adapter.items.get(2)));
        assertEquals("/p/clip.mp4", path(adapter.items.get(1)));
        assertEquals("/p/one.jpg", path(adapter.items.get(0)));

        // Child 2 is list index 0, so onItemClick sends 3 - 1 - 0 = 2 as the grid position.
        grid.getChildAt(2).performClick();
        Intent open = shadowOf(gallery.getActivity()).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("ImagePosition", -1));
        // The detail screen turns grid position 2 back into list index 0 and opens on one.jpg.
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, open).setup().get();
        ViewPager pager = detail.findViewById(R.id.view_gallery_viewpager);
        EntryPagerAdapter pages = (EntryPagerAdapter) pager.getAdapter();
        assertEquals("/p/one.jpg", path(pages.entries.get(pager.getCurrentItem())));

        // The long press starts selection on child 0 (two.jpg); the tap on child 1 (clip.mp4) adds
        // it to the selection.
        grid.getChildAt(0).performLongClick();
        grid.getChildAt(1).performClick();
        // The worker thread is busy when delete is tapped; a tap meanwhile does not join the deletion.
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks the single background thread until the latch opens, so the deletion queued next
        // cannot run yet.
        AppExecutors.background.submit(() -> { busy.await(); return null; });
        // Invokes the delete action directly, with the menu item taken from the live action mode.
        adapter.actionCallback.onActionItemClicked(adapter.actionMode,
                adapter.actionMode.getMenu().findItem(R.id.delete));
        // Tap on child 2 (one.jpg) while the deletion is pending; the checks below show that it
        // survives.
        grid.getChildAt(2).performClick();
        // Releases the worker so the queued deletion runs; settle then lets its main-thread
        // updates land.
        busy.countDown();
        TestSupport.settle();
        // The action mode is closed once the deletion is done.
        assertNull(adapter.actionMode);
        assertEquals(1, adapter.getItemCount());
        assertEquals("/p/one.jpg", path(adapter.items.get(0)));
        assertEquals(1, DiaryCache.getRecords().size());
        // In the database, the selected photo and video rows are gone, and the audio row, never
        // shown in the grid, remains.
        assertEquals("/p/one.jpg", string("SELECT group_concat(phone_image) FROM Image"));
        assertEquals("0", string("SELECT COUNT(*) FROM Video"));
        assertEquals("1", string("SELECT COUNT(*) FROM Audio"));
    }

    @Test
    public void calendarListsThePickedDaysDiariesAndOpensOne() throws Exception {
        // Two diaries on one day and one on the next; only the first two may be listed.
        long morning = diary(date(2021, 2, 5, 9), "morning");
        diary(date(2021, 2, 5, 18), "evening");
        diary(date(2021, 2, 6, 9), "next day");
        // Tab 3 is the calendar.
        CalendarFragment calendar = page(3, CalendarFragment.class);
        View root = calendar.getView();
        RecyclerView list = root.findViewById(R.id.calendar_diary_recyclerview);

        // Month 2 counts from 0, as in CalendarView's listener.
        pickDay(root.findViewById(R.id.calendar_view), 2021, 2, 5);
        layout(list);
        // Evening comes first: the day's list is newest first.
        assertEquals(2, list.getChildCount());
        assertEquals("evening", text(list.getChildAt(0)));
        assertEquals("morning", text(list.getChildAt(1)));

        // Child 1 is the morning card, and its diary id must reach the viewer.
        list.getChildAt(1).performClick();
        Intent open = shadowOf(calendar.getActivity()).getNextStartedActivity();
        assertEquals(ViewDiaryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(morning, open.getLongExtra("id", -1));
    }

    // ExoPlayerActivity plays its fixed-path video
    @Test
    public void exoPlayerScreenPlaysTheFixedPathVideo() throws Exception {
        // Started without extras, since the player screen's video path is written in its code.
        Robolectric.buildActivity(ExoPlayerActivity.class).setup();
        TestSupport.settle();
        // The first created player must have exactly this file URI as its source and be playing
        // after start-up.
        assertEquals(DataSource.toDataSource(context,
                Uri.parse("file:///storage/emulated/0/DCIM/Camera/VID_20181021_022622.mp4")),
                shadowOf(players.get(0)).getDataSource());
        assertTrue(players.get(0).isPlaying());
    }

    // VideoRecordingActivity records, then plays the recording
    @Test
    public void recordedVideoIsHandedToAPausedPlayer() throws Exception {
        // Granted before launch so that the recording screen can read external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        VideoRecordingActivity activity = Robolectric.buildActivity(VideoRecordingActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The camera app files the recording in the device's media store.
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, "clip42.mp4");
        // Robolectric's media store returns the new row's Uri; its DATA column is read back below
        // as the file path to expect.
        Uri video = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        // A row id that was never inserted, standing for a recording unknown to the media store.
        Uri unknown = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "999");
        String file;
        try (Cursor cursor = activity.getContentResolver().query(video, null, null, null, null)) {
            cursor.moveToFirst();
            file = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        }

        // The take-video button starts the camera app for a result.
        activity.findViewById(R.id.take_video).performClick();
        Intent record = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.video_recording_container);
        // A recording the media store has no row for gives a player with no path.
        shadow.receiveResult(record, Activity.RESULT_OK, new Intent().setData(unknown));
        TestSupport.settle();
        // The argument is an empty string, not a missing key.
        assertEquals("", host.getChildFragmentManager().findFragmentById(R.id.fragment_container_exo)
                .getArguments().getString("path"));
        // A second recording replaces the player fragment in the same container.
        activity.findViewById(R.id.take_video).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(video));
        TestSupport.settle();

        Fragment player = host.getChildFragmentManager().findFragmentById(R.id.fragment_container_exo);
        assertTrue(player instanceof VideoPlayerFragment);
        assertEquals(file, player.getArguments().getString("path"));
        // The newest player belongs to the replacement fragment.
        MediaPlayer played = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(context, Uri.parse("file://" + file)),
                shadowOf(played).getDataSource());
        // The video is loaded but not started.
        assertFalse(played.isPlaying());
        // The player view's play sign shows a player attached and paused.
        assertEquals(View.VISIBLE, ((ViewGroup) activity.findViewById(R.id.exo_player_view)).getChildAt(1).getVisibility());
    }

    // ---- driving helpers

    /** Restarts the app, launches the diary pager (it loads the stored diaries) and selects a tab. */
    static <T extends Fragment> T page(int tab, Class<T> type) throws Exception {
        // Empties the cache again so that the pager's load starts from the database alone.
        TestSupport.restartProcess();
        // setup runs create, start and resume; the diaries load off the main thread, hence the
        // settle after it.
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        TestSupport.settle();
        ((TabLayout) pager.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        TestSupport.settle();
        // Returns the first fragment of the requested type among the activity's fragments.
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no page " + type);
    }

    /** What a tap on a day does: the CalendarView tells its date-change listener. */
    static void pickDay(CalendarView view, int year, int month, int day) throws Exception {
        // mDelegate is CalendarView's private implementation object; its listener field is found
        // by type, searching up the class chain, rather than by name.
        Field field = CalendarView.class.getDeclaredField("mDelegate");
        field.setAccessible(true);
        Object delegate = field.get(view);
        for (Class<?> c = delegate.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == CalendarView.OnDateChangeListener.class) {
                    f.setAccessible(true);
                    ((CalendarView.OnDateChangeListener) f.get(delegate)).onSelectedDayChange(view, year, month, day);
                    return;
                }
            }
        }
        // Reached only when no field in the delegate's class chain has the listener type.
        throw new AssertionError("no date listener");
    }

    static void layout(View view) {
        // Exactly 1080 wide and at most 1920 high, enough room for every row these tests create to
        // be laid out.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    static String text(View card) {
        return ((TextView) card.findViewById(R.id.main_diary_card_text)).getText().toString();
    }

    static String path(DiaryEntry entry) {
        // Callers pass only photos and videos; any other entry would fail the Event cast.
        return entry instanceof Image ? ((Image) entry).imagePath : ((Event) entry).videoPath;
    }

    // ---- stored data, written the way the editor saves a diary

    long diary(long date, String text) {
        // The date string becomes the text plus " day", for example "older day", while the Entry
        // row holds the bare text that the card shows.
        Diary diary = DiaryCache.addEntry(new Diary(date, text + " day"), context);
        DiaryCache.addAlarm(new Alarm(diary.id, text), context);
        return diary.id;
    }

    static long date(int year, int month, int day, int hour) {
        // GregorianCalendar months count from 0, so month 2 is March.
        return new GregorianCalendar(year, month, day, hour, 0).getTimeInMillis();
    }

    String string(String sql) {
        // Returns the first column of the first row as a string, so a COUNT(*) comes back as, for
        // example, "0".
        return DatabaseUtils.stringForQuery(DiaryDbHelper.getInstance(context).getReadableDatabase(), sql, null);
    }
}
