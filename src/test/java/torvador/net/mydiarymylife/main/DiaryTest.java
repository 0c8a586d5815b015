/*
 * Robolectric tests drive the diary app's screens from end to end and check both what the views
 * show and the rows left in the database. The screens are the list page inside ViewPagerActivity,
 * the NewDiaryActivity editor with its camera, gallery, video, audio and location inputs, and the
 * ViewDiaryActivity viewer. Each test begins with TestSupport.restartProcess and often writes rows
 * straight through DiaryDao with seed, then opens screens with startPager or openEditor. Results
 * are read back through count and string, which run raw SQL on the DiaryDbHelper database.
 * AddressLookup answers geocoder calls, MediaStoreProvider answers media queries and deliverFix
 * feeds location fixes, while result intents are handed back as the camera, gallery and recorder
 * apps would return them.
 */
package torvador.net.mydiarymylife.main;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import torvador.net.mydiarymylife.R;
import torvador.net.mydiarymylife.TestSupport;
import torvador.net.mydiarymylife.audio.v1.AudioRecordingActivityV1;
import torvador.net.mydiarymylife.camera.EntryPagerAdapter;
import torvador.net.mydiarymylife.database.DiaryDao;
import torvador.net.mydiarymylife.database.DiaryDbHelper;
import torvador.net.mydiarymylife.model.Alarm;
import torvador.net.mydiarymylife.model.Audio;
import torvador.net.mydiarymylife.model.Diary;
import torvador.net.mydiarymylife.model.DiaryEntry;
import torvador.net.mydiarymylife.model.DiaryLocation;
import torvador.net.mydiarymylife.model.Event;
import torvador.net.mydiarymylife.model.Image;
import torvador.net.mydiarymylife.navigation.ViewPagerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The diary list, the editor with its media and location, the viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DiaryTest.AddressLookup.class)
public class DiaryTest {

    /** The platform's geocoder backend: every fix lies at a made-up street named by its coordinates. */
    @Implements(Geocoder.class)
    public static class AddressLookup {
        /**
         * Reporting the geocoder as present lets the app go on to ask getFromLocation for an
         * address.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Only the first address line is set, built from the fix itself: for example 52.5 and 13.4
         * give "52.5/13.4 Road", and 10.0 and 20.0 give "10.0/20.0 Road", because Java prints
         * whole doubles with ".0". Later assertions compare the address text against exactly these
         * strings.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.ENGLISH);
            address.setAddressLine(0, lat + "/" + lng + " Road");
            return Collections.singletonList(address);
        }
    }

    /** The media store of a device: a video id resolves to its file. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Keyed by the first selection argument of a query, which here is a media id such as "42".
         * Tests fill it before they hand a video result to the editor.
         */
        static final Map<String, String> paths = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        /**
         * The selection string and projection are ignored, and only args[0] is looked up. An id
         * that is not in paths yields a cursor with the DATA column and zero rows, and the video
         * test relies on this for its id 99 recording.
         */
        @Override
        public Cursor query(Uri uri, String[] p, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            if (args != null && paths.containsKey(args[0])) cursor.addRow(new Object[]{paths.get(args[0])});
            return cursor;
        }
    }

    /**
     * Set in setUp for each test and passed to DiaryDao and DiaryDbHelper so that seeding and
     * queries reach the same database the app uses.
     */
    Context context;

    /**
     * Runs before every test. The application context is fetched after the restart so that it
     * belongs to the fresh state.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.restartProcess();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void listShowsStoredDiariesNewestFirstAndOpensTheViewer() throws Exception {
        // Calendar months count from zero, so 0 is January and 1 is February. The older diary
        // therefore has two thumbnails and the newer one has one.
        long older = seed(date(2021, 0, 10, 9), "first day", jpeg("a"), jpeg("b"));
        seed(date(2021, 1, 1, 9), "second day", jpeg("c"));
        DiaryMainFragment list = listOf(startPager().get());

        // With stored diaries present the splash is hidden. Its counterpart in the empty-database
        // test expects it to be visible.
        assertEquals(View.GONE, list.splashView.getVisibility());
        RecyclerView cards = list.recyclerView;
        // A RecyclerView only creates child views after it has been measured and laid out, so
        // getChildCount would be 0 without this call.
        layout(cards);
        assertEquals(2, cards.getChildCount());
        assertEquals("second day", text(cards.getChildAt(0), R.id.main_diary_card_text));
        // seed formats the date with "yyyy MMM dd HH:mm:ss", so date(2021, 1, 1, 9) becomes 2021
        // Feb 01 09:00:00. The newer diary sits at child 0 because the list is ordered newest
        // first.
        assertEquals("2021 Feb 01 09:00:00", text(cards.getChildAt(0), R.id.main_diary_card_date));
        assertEquals("first day", text(cards.getChildAt(1), R.id.main_diary_card_text));
        RecyclerView thumbs = cards.getChildAt(1).findViewById(R.id.main_diary_card_thumbs);
        assertEquals(2, thumbs.getAdapter().getItemCount());

        // Child 1 is the older January diary, so the viewer intent must carry its id, with a
        // selected index of 0 when a card is clicked rather than a thumbnail.
        cards.getChildAt(1).performClick();
        Intent view = shadowOf(list.getActivity()).getNextStartedActivity();
        assertEquals(ViewDiaryActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(older, view.getLongExtra("id", -1));
        assertEquals(0, view.getIntExtra("SELECTED_INDEX", -1));
    }

    @Test
    public void writtenDiaryIsStoredListedAndKeptAfterRestart() throws Exception {
        ActivityController<ViewPagerActivity> pager = startPager();
        DiaryMainFragment list = listOf(pager.get());
        // The database is empty after the restart, so the list shows the splash. Clicking it opens
        // the editor, just as the add button does.
        assertEquals(View.VISIBLE, list.splashView.getVisibility());
        list.splashView.performClick();
        // getNextStartedActivity takes the splash's intent off the queue, so the intent read on
        // the next line belongs to the add button.
        assertEquals(NewDiaryActivity.class.getName(),
                shadowOf(pager.get()).getNextStartedActivity().getComponent().getClassName());
        list.addButton.performClick();
        NewDiaryActivity editor = openEditor(pager, shadowOf(pager.get()).getNextStartedActivity());
        NewDiaryFragment diary = editor.diaryFragment;

        diary.diaryEditText.setText("A walk by the river");
        // The month is counted from zero, so 2 means March: 5 March 2021 at 14:30. The editor
        // shows only the date part, "Fri 05 Mar 2021".
        pickDate(diary, 2021, 2, 5, 14, 30);
        assertEquals("Fri 05 Mar 2021", diary.dateText.getText().toString());
        editor.findViewById(R.id.new_diary_button_save).performClick();
        // Saving closes the editor. The pager was stopped by openEditor, so start and resume bring
        // it back, and the list is expected to show the new card afterwards.
        assertTrue(editor.isFinishing());
        TestSupport.settle();
        pager.start().resume();
        TestSupport.settle();

        assertEquals(1, count("Diary"));
        // Only the prefix up to the minute is checked, because the seconds part of the stored
        // string is not set by the picker.
        assertTrue(string("SELECT entry_date_string FROM Diary").startsWith("2021 Mar 05 14:30"));
        assertEquals("A walk by the river", string("SELECT entry_text FROM Entry"));
        layout(list.recyclerView);
        assertEquals(View.GONE, list.splashView.getVisibility());
        assertEquals("A walk by the river", text(list.recyclerView.getChildAt(0), R.id.main_diary_card_text));

        // After a second restart the entry must come back from storage alone, with one card and
        // the same text.
        TestSupport.restartProcess();
        DiaryMainFragment again = listOf(startPager().get());
        layout(again.recyclerView);
        assertEquals(1, again.recyclerView.getChildCount());
        assertEquals("A walk by the river", text(again.recyclerView.getChildAt(0), R.id.main_diary_card_text));
    }

    @Test
    public void savingAnEmptyNewDiaryStoresNothing() throws Exception {
        // The editor is opened and saved with nothing typed, and neither a Diary nor an Entry row
        // may result.
        NewDiaryActivity editor = Robolectric.buildActivity(NewDiaryActivity.class).setup().get();
        editor.findViewById(R.id.new_diary_button_save).performClick();
        TestSupport.settle();
        assertEquals(0, count("Diary"));
        assertEquals(0, count("Entry"));

        // Typed, turned, then left with back: the diary is kept.
        ActivityController<NewDiaryActivity> turned = Robolectric.buildActivity(NewDiaryActivity.class).setup();
        turned.get().diaryFragment.diaryEditText.setText("On the train");
        // recreate rebuilds the activity as a configuration change does, so the typed text must
        // survive into the new instance before back is pressed.
        turned.recreate();
        turned.get().onBackPressed();
        TestSupport.settle();
        assertEquals("On the train", string("SELECT entry_text FROM Entry"));
    }

    @Test
    public void mediaResultsShowInTheStripAndAreStoredOnSave() throws Exception {
        // Storage permissions are granted first, and a camera activity is registered for
        // ACTION_IMAGE_CAPTURE so that the capture intent resolves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // As on a device, the public Pictures folder lies inside external storage (FileProvider's root).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        MediaStoreProvider.paths.put("42", "/storage/DCIM/clip.mp4");
        NewDiaryActivity editor = Robolectric.buildActivity(NewDiaryActivity.class).setup().get();
        NewDiaryFragment diary = editor.diaryFragment;
        ShadowActivity shadow = shadowOf(editor);

        editor.findViewById(R.id.new_diary_button_camera).performClick();
        Intent shot = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // mediaPath is the file the editor chose for the capture. The test writes a real JPEG
        // there before it reports RESULT_OK, doing the camera app's part.
        String photo = diary.mediaPath;
        writeJpeg(new File(photo));
        shadow.receiveResult(shot, Activity.RESULT_OK, new Intent());

        editor.findViewById(R.id.new_diary_pick_photo).performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Two picked files arrive as ClipData items, the form of a multiple selection, and each
        // one adds a separate image.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(jpeg("pick1")));
        clip.addItem(new ClipData.Item(Uri.fromFile(jpeg("pick2"))));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadow.receiveResult(pick, Activity.RESULT_OK, picked);

        editor.findViewById(R.id.new_diary_button_video).performClick();
        Intent record = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        shadow.receiveResult(record, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/42")));

        editor.findViewById(R.id.new_diary_button_audio).performClick();
        Intent audio = shadow.getNextStartedActivityForResult().intent;
        assertEquals(AudioRecordingActivityV1.class.getName(), audio.getComponent().getClassName());
        // The recorder's file comes back in the "outputpath" extra, the same extra the recorder
        // test reads.
        shadow.receiveResult(audio, Activity.RESULT_OK, new Intent().putExtra("outputpath", "/storage/one.m4a"));
        TestSupport.settle();
        SystemClock.sleep(5000); // the next clip takes a while to record
        editor.findViewById(R.id.new_diary_button_audio).performClick();
        // A cancelled recording with null data must add nothing, which is why only two Audio items
        // appear later.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        editor.findViewById(R.id.new_diary_button_audio).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("outputpath", "/storage/two.m4a"));
        TestSupport.settle();

        // The six items are the camera photo, the two picked files, the video at index 3 and the
        // two recordings at indexes 4 and 5.
        assertEquals(6, diary.mediaAdapter.getItemCount());
        assertEquals(6, diary.mediaItems.size());
        assertTrue(diary.mediaItems.get(3) instanceof Event);
        assertTrue(diary.mediaItems.get(4) instanceof Audio);
        assertTrue(diary.mediaItems.get(5) instanceof Audio);
        layout(diary.imageList);
        // Tapping the video item opens the preview, so imageView is shown and the text editor is
        // hidden.
        diary.imageList.getChildAt(3).performClick();
        assertEquals(View.VISIBLE, diary.imageView.getVisibility());
        assertEquals(View.GONE, diary.diaryEditLayout.getVisibility());

        // A recording the media store has no row for, then a photo saved before the strip shows it.
        editor.findViewById(R.id.new_diary_button_video).performClick();
        // Id 99 has no entry in MediaStoreProvider.paths, so the query for it returns no rows.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/99")));
        editor.findViewById(R.id.new_diary_button_camera).performClick();
        // A second capture gets a new mediaPath. The file is written there and the result is
        // delivered just before the save.
        writeJpeg(new File(diary.mediaPath));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        editor.findViewById(R.id.new_diary_button_save).performClick();
        shadowOf(diary.handler.getLooper()).idle(); // the save is done before the main thread runs again
        TestSupport.settle();
        // The editor's save must have produced exactly one Diary row, and its id scopes the checks
        // that follow.
        long id = Long.parseLong(string("SELECT _id FROM Diary"));
        // The four images are the first photo, pick1, pick2 and the second photo taken just before
        // the save.
        assertEquals(4, count("Image WHERE entry_id = " + id));
        // The first camera file is stored under its own path exactly once.
        assertEquals(1, count("Image WHERE phone_image = '" + photo + "'"));
        // group_concat joins the two Video rows in path order. The id 99 recording with no
        // media-store row sorts first, then the clip path resolved from id 42.
        assertEquals(",/storage/DCIM/clip.mp4", string("SELECT group_concat(video_path) FROM "
                + "(SELECT video_path FROM Video WHERE entry_id = " + id + " ORDER BY video_path)"));
        // The two saved recordings appear in path order. The cancelled attempt left no row between
        // them.
        assertEquals("/storage/one.m4a,/storage/two.m4a",
                string("SELECT group_concat(path) FROM (SELECT path FROM Audio WHERE entry_id = " + id + " ORDER BY path)"));
    }

    @Test
    public void audioRecorderHandsBackItsFileOrNothingWhenLeft() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioRecordingActivityV1 recorder = Robolectric.buildActivity(AudioRecordingActivityV1.class).setup().get();
        View button = recorder.findViewById(R.id.audio_record_button);
        // The first click starts recording and the second stops it. The test then expects the
        // activity to finish with RESULT_OK and an .m4a path.
        button.performClick();
        button.performClick();
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        assertTrue(shadowOf(recorder).getResultIntent().getStringExtra("outputpath").endsWith(".m4a"));

        AudioRecordingActivityV1 left = Robolectric.buildActivity(AudioRecordingActivityV1.class).setup().get();
        // Leaving without recording must report RESULT_CANCELED.
        left.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
    }

    @Test
    public void locationFixShowsItsAddressAndIsStoredWithTheDiary() throws Exception {
        NewDiaryActivity editor = Robolectric.buildActivity(NewDiaryActivity.class).setup().get();
        NewDiaryFragment diary = editor.diaryFragment;
        // Two fixes arrive in one result, and the address shown must come from the last one,
        // 52.5/13.4, not from 48.1/11.5.
        deliverFix(diary, fix(48.1, 11.5), fix(52.5, 13.4));
        TestSupport.settle();
        assertEquals("52.5/13.4 Road", diary.locationText.getText().toString());

        diary.diaryEditText.setText("Berlin");
        editor.findViewById(R.id.new_diary_button_save).performClick();
        TestSupport.settle();
        assertEquals(1, count("Location"));
        // The row is matched through the single Diary id. The coordinates are joined with a space,
        // so 52.5 and 13.4 read "52.5 13.4"; lang is the column's name as it stands.
        assertEquals("52.5 13.4", string("SELECT lat || ' ' || lang FROM Location WHERE entry_id = "
                + string("SELECT _id FROM Diary")));
    }

    // Opened from the list's thumbnail strip
    @Test
    public void viewerShowsTextAndTheTappedEntryAndOpensTheEditor() throws Exception {
        // One diary with two images, so the card's thumbnail strip holds two entries.
        long id = seed(date(2021, 4, 2, 8), "Picnic", jpeg("first"), jpeg("second"));
        DiaryMainFragment list = listOf(startPager().get());
        layout(list.recyclerView);
        RecyclerView thumbs = list.recyclerView.getChildAt(0).findViewById(R.id.main_diary_card_thumbs);
        layout(thumbs);
        List<DiaryEntry> shown = ((DiaryThumbAdapter) thumbs.getAdapter()).entries;
        // The test expects thumbnail child 1 to show entries[size - 1 - 1], meaning the strip
        // counts from the end of the list. With two images that is index 0.
        DiaryEntry tapped = shown.get(shown.size() - 1 - 1);
        thumbs.getChildAt(1).performClick();
        Intent open = shadowOf(list.getActivity()).getNextStartedActivity();
        assertEquals(id, open.getLongExtra("id", -1));

        // The viewer is built from the very intent the thumbnail click started, so it receives the
        // same id and selection.
        ViewDiaryActivity viewer = Robolectric.buildActivity(ViewDiaryActivity.class, open).setup().get();
        ViewDiaryFragment page = (ViewDiaryFragment) viewer.getSupportFragmentManager()
                .findFragmentById(R.id.view_diary_activity_container);
        assertEquals("Picnic", page.textView.getText().toString());
        assertEquals(View.VISIBLE, page.textView.getVisibility());
        EntryPagerAdapter entries = (EntryPagerAdapter) page.pager.getAdapter();
        assertEquals(2, entries.getCount());
        // The viewer's entry pager must open on the tapped image, not simply on the first one.
        assertEquals(tapped, entries.entries.get(page.pager.getCurrentItem()));

        // Hide and show toggle the text view, and the show button appears once the text is hidden.
        page.hideButton.performClick();
        assertEquals(View.GONE, page.textView.getVisibility());
        assertEquals(View.VISIBLE, page.showButton.getVisibility());
        page.showButton.performClick();
        assertEquals(View.VISIBLE, page.textView.getVisibility());

        shadowOf(viewer).clickMenuItem(R.id.edit_diary);
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        assertEquals(NewDiaryActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries the diary id under the extra "CURRENT_DIARY_INDEX", the same
        // extra the editing tests pass to openEditor.
        assertEquals(id, edit.getLongExtra("CURRENT_DIARY_INDEX", -1));
    }

    // With the editor's location refresh button
    @Test
    public void editingLoadsTheDiaryAndSavingUpdatesRowsAndListOrder() throws Exception {
        File photo = jpeg("old");
        // The edited diary starts on 10 January with one photo and a location at 10.0/20.0. The
        // later one, on 1 February, is newer, so it leads the list until the edit.
        long edited = seed(date(2021, 0, 10, 9), "draft", photo);
        DiaryDao.insertLocation(context, new DiaryLocation(0, edited, 10.0, 20.0));
        seed(date(2021, 1, 1, 9), "later");
        ActivityController<ViewPagerActivity> pager = startPager();
        NewDiaryActivity editor = openEditor(pager, new Intent(context, NewDiaryActivity.class)
                .putExtra("CURRENT_DIARY_INDEX", edited));
        NewDiaryFragment diary = editor.diaryFragment;
        TestSupport.settle();

        assertEquals("draft", diary.diaryEditText.getText().toString());
        // Loading the diary fills in the text, the date, the one photo and the address built from
        // its stored location.
        assertEquals("Sun 10 Jan 2021", diary.dateText.getText().toString());
        assertEquals(1, diary.mediaAdapter.getItemCount());
        assertEquals(photo.getPath(), ((Image) diary.mediaItems.get(0)).imagePath);
        assertEquals("10.0/20.0 Road", diary.locationText.getText().toString());

        diary.diaryEditText.setText("final");
        pickDate(diary, 2021, 2, 5, 14, 30);
        // The refresh button is clicked before the new fix arrives, and the single Location row
        // checked below must then hold 30.0 and 40.0.
        editor.findViewById(R.id.new_diary_refresh_location).performClick();
        deliverFix(diary, fix(30.0, 40.0));
        editor.findViewById(R.id.new_diary_button_save).performClick();
        TestSupport.settle();
        pager.start().resume();
        TestSupport.settle();

        // Two Diary rows remain, so the save updated the edited diary rather than adding a new
        // one.
        assertEquals(2, count("Diary"));
        // Both sides are whole minutes: date(...) plus 30 * 60000 gives 14:30:00.000, and / 60000
        // * 60000 drops any seconds and milliseconds from the stored time, so 14:30:17.250 becomes
        // 14:30:00.000.
        assertEquals(date(2021, 2, 5, 14) + 30 * 60000,
                Long.parseLong(string("SELECT entry_date FROM Diary WHERE _id = " + edited)) / 60000 * 60000);
        assertEquals(1, count("Entry WHERE entry_id = " + edited));
        assertEquals("final", string("SELECT entry_text FROM Entry WHERE entry_id = " + edited));
        // One Location row is left, holding the refreshed fix, so the old 10.0/20.0 row is not
        // kept alongside it.
        assertEquals(1, count("Location"));
        assertEquals("30.0 40.0", string("SELECT lat || ' ' || lang FROM Location"));
        RecyclerView cards = listOf(pager.get()).recyclerView;
        layout(cards);
        // With its date moved to 5 March, the edited diary is now newer than the 1 February one,
        // so "final" leads the list.
        assertEquals("final", text(cards.getChildAt(0), R.id.main_diary_card_text));
        assertEquals("later", text(cards.getChildAt(1), R.id.main_diary_card_text));
    }

    @Test
    public void deletingSelectedEntriesRemovesTheirRowsAndUpdatesTheStrip() throws Exception {
        File kept = jpeg("kept");
        // The images get times date, date+1 and date+2. The test expects strip children 0 and 1 to
        // be gone1 and gone2, so kept is not shown in either of those places.
        long id = seed(date(2021, 3, 3, 10), "three photos", kept, jpeg("gone1"), jpeg("gone2"));
        ActivityController<ViewPagerActivity> pager = startPager();
        NewDiaryActivity editor = openEditor(pager, new Intent(context, NewDiaryActivity.class)
                .putExtra("CURRENT_DIARY_INDEX", id));
        NewDiaryFragment diary = editor.diaryFragment;
        RecyclerView strip = diary.imageList;
        layout(strip);
        assertEquals(3, strip.getChildCount());

        // A long click starts selection mode and a plain click then adds a second item, so two
        // entries are selected before delete.
        strip.getChildAt(0).performLongClick();
        strip.getChildAt(1).performClick();
        assertTrue(diary.mediaAdapter.actionMode != null);
        // The delete action is sent straight to the adapter's action-mode callback with the menu's
        // delete item.
        diary.mediaAdapter.actionCallback.onActionItemClicked(diary.mediaAdapter.actionMode,
                diary.mediaAdapter.actionMode.getMenu().findItem(R.id.delete));
        TestSupport.settle();

        assertEquals(1, count("Image"));
        assertEquals(kept.getPath(), string("SELECT phone_image FROM Image WHERE entry_id = " + id));
        assertEquals(1, diary.mediaAdapter.getItemCount());
        assertEquals(kept.getPath(), ((Image) diary.mediaItems.get(0)).imagePath);
        // After deleting, one Image row and one strip item remain, and the action mode is closed,
        // with the field set back to null.
        assertNull(diary.mediaAdapter.actionMode);
    }

    // ---- driving helpers

    ActivityController<ViewPagerActivity> startPager() throws Exception {
        // setup takes the pager through create, start and resume. settle is called after it,
        // before the tests read the list.
        ActivityController<ViewPagerActivity> pager = Robolectric.buildActivity(ViewPagerActivity.class).setup();
        TestSupport.settle();
        return pager;
    }

    /**
     * Scans the pager's attached fragments for the list page, and fails the test with an
     * AssertionError if it is not among them.
     */
    static DiaryMainFragment listOf(ViewPagerActivity pager) {
        for (androidx.fragment.app.Fragment f : pager.getSupportFragmentManager().getFragments()) {
            if (f instanceof DiaryMainFragment) return (DiaryMainFragment) f;
        }
        throw new AssertionError("no diary list page");
    }

    /** The pager goes to the background as the editor comes up, as Android orders it. */
    static NewDiaryActivity openEditor(ActivityController<ViewPagerActivity> pager, Intent intent) {
        // Because the pager is left stopped, tests that later call pager.start().resume() bring it
        // back through the same path as a return from the editor.
        pager.pause();
        ActivityController<NewDiaryActivity> editor = Robolectric.buildActivity(NewDiaryActivity.class, intent).setup();
        pager.stop();
        return editor.get();
    }

    /**
     * month counts from zero as in DatePickerDialog. The latest-dialog lookup expects the date
     * picker to be the newest dialog once the button is clicked.
     */
    static void pickDate(NewDiaryFragment diary, int year, int month, int day, int hour, int minute) {
        diary.datePickButton.performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(year, month, day);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date leads to the time dialog. Idling the main looper lets it appear
        // before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(hour, minute);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays Play services' part: the fused provider reports fixes to the editor's callback. */
    static void deliverFix(NewDiaryFragment diary, Location... fixes) throws Exception {
        // locationCallback is a private field, so it is reached by reflection and called directly
        // with every fix in one LocationResult.
        Field callback = NewDiaryFragment.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        ((LocationCallback) callback.get(diary)).onLocationResult(LocationResult.create(Arrays.asList(fixes)));
    }

    /**
     * The provider name is set only to build a Location. Only latitude and longitude are read by
     * the code under test here.
     */
    static Location fix(double lat, double lng) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /**
     * Width is exactly 1080 and height at most 1920, and the view is laid out to its measured size
     * so its visible children get created.
     */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Reads the text of a TextView with the given id inside a card or item view.
     */
    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    // ---- stored data

    long seed(long date, String text, File... images) {
        // The date string uses the same "yyyy MMM dd HH:mm:ss" pattern the list shows, so 1
        // February 2021 09:00 is stored as "2021 Feb 01 09:00:00".
        Diary diary = DiaryDao.insertDiary(context, new Diary(date,
                new java.text.SimpleDateFormat("yyyy MMM dd HH:mm:ss").format(new java.util.Date(date))));
        // The entry text is stored through an Alarm object tied to the new diary's id.
        DiaryDao.insertEntry(context, new Alarm(diary.id, text));
        for (int i = 0; i < images.length; i++) {
            // Image i is stamped date + i milliseconds, so images seeded together still get
            // distinct times in their given order.
            DiaryDao.insertImage(context, new Image(0, diary.id, images[i].getPath(), date + i, false));
        }
        return diary.id;
    }

    /**
     * clear() zeroes every field first, so minutes, seconds and milliseconds are 0. For example,
     * date(2021, 1, 1, 9) is 1 February 2021 09:00:00.000 in the default time zone.
     */
    static long date(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The file is named name + ".jpg" in the app's cache directory and holds a real JPEG.
     */
    File jpeg(String name) throws Exception {
        File file = new File(context.getCacheDir(), name + ".jpg");
        writeJpeg(file);
        return file;
    }

    /**
     * An 8 by 8 bitmap compressed as JPEG at quality 90 gives a small file that image decoders can
     * read.
     */
    static void writeJpeg(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * The argument is appended after FROM, so it may carry a WHERE clause, as in "Image WHERE
     * entry_id = 5".
     */
    int count(String tableAndWhere) {
        return Integer.parseInt(string("SELECT COUNT(*) FROM " + tableAndWhere));
    }

    /**
     * Returns the first column of the first row as a string, or null when the query gives no rows.
     * try-with-resources closes the cursor either way.
     */
    String string(String sql) {
        try (Cursor cursor = DiaryDbHelper.getInstance(context).getReadableDatabase().rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
