/*
 * Exercises the static DiaryCache under Robolectric, checking both its in-memory views and the
 * rows it writes. Each test adds diaries and media through the cache's add methods, then reads
 * getEntries, getEntriesByDate, getEntriesById, getRecords or loadRecords, and queries the
 * database through DiaryDbHelper. Diary orders are compared as id lists built by ids, and media as
 * short strings built by show. Media records are read only after DiaryCache.start(), and the
 * all-diaries list only after rebuildRecords(). The restart test snapshots every view, restarts,
 * reloads through AppExecutors.start, DiaryCache.load and TestSupport.settle, and expects the same
 * text.
 */
package torvador.net.mydiarymylife.store;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import torvador.net.mydiarymylife.TestSupport;
import torvador.net.mydiarymylife.concurrency.AppExecutors;
import torvador.net.mydiarymylife.database.DiaryDbHelper;
import torvador.net.mydiarymylife.model.Alarm;
import torvador.net.mydiarymylife.model.Audio;
import torvador.net.mydiarymylife.model.Diary;
import torvador.net.mydiarymylife.model.DiaryEntry;
import torvador.net.mydiarymylife.model.DiaryLocation;
import torvador.net.mydiarymylife.model.Event;
import torvador.net.mydiarymylife.model.Image;

import static java.util.Arrays.asList;
import static torvador.net.mydiarymylife.TestSupport.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The ordering, merging, deleting, listener and restart rules the diary screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class DiaryCacheTest {
    /**
     * The application context, passed to each cache write and to db() when rows are read back.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Every test begins from TestSupport.restartProcess, the same call the restart test makes
        // between storing and reloading.
        TestSupport.restartProcess();
    }

    @Test
    public void newDiariesGoNewestFirstAndAreFiledUnderTheirDay() {
        Diary march = diary(at(2, 5, 10));
        Diary jan = diary(at(0, 1, 9));
        Diary marchLater = diary(at(2, 5, 12));
        Diary feb = diary(at(1, 10, 8));
        Diary febTwin = diary(at(1, 10, 8));

        // Newest first whatever the insert order: at(2, 5, 12) before at(2, 5, 10), then the two
        // equal at(1, 10, 8) diaries, then at(0, 1, 9). The equal pair is compared as a set
        // because their relative order is not fixed.
        List<Long> order = ids(DiaryCache.getEntries());
        assertEquals(asList(marchLater.id, march.id), order.subList(0, 2));
        assertEquals(new HashSet<>(asList(feb.id, febTwin.id)), new HashSet<>(order.subList(2, 4)));
        assertEquals(jan.id, (long) order.get(4));
        Map<String, List<Diary>> byDay = DiaryCache.getEntriesByDate();
        // Day keys are the year, then month and day as given to at, unpadded, so at(0, 1, 9) is
        // filed under "2021-0-1".
        assertEquals(new HashSet<>(asList("2021-0-1", "2021-1-10", "2021-2-5")), byDay.keySet());
        assertEquals(asList(marchLater.id, march.id), ids(byDay.get("2021-2-5")));
        assertEquals(2, byDay.get("2021-1-10").size());
        // Maps each id to the diary that addEntry returned.
        assertEquals(febTwin, DiaryCache.getEntriesById().get(febTwin.id));
        // Each add writes one row, the equal-time twin included.
        assertEquals(5, DatabaseUtils.queryNumEntries(db(), "Diary"));
    }

    @Test
    public void aNewDiaryWithAnEarlierTimeGoesAfterTheLaterOnesOfItsDay() {
        Diary noon = diary(at(2, 5, 12));
        Diary morning = diary(at(2, 5, 8));

        // The earlier diary was added last but must land after the later one of its day, not at
        // the head.
        assertEquals(asList(noon.id, morning.id), ids(DiaryCache.getEntries()));
        assertEquals(asList(noon.id, morning.id), ids(DiaryCache.getEntriesByDate().get("2021-2-5")));
    }

    @Test
    public void aChangedDateMovesTheDiaryInTheListTheDaysAndTheDatabase() {
        Diary march = diary(at(2, 5, 10));
        Diary feb = diary(at(1, 1, 10));
        Diary jan = diary(at(0, 1, 10));

        // Moving the oldest diary to month 3 puts it at the head and opens a new day key for it.
        DiaryCache.updateEntry(jan, at(3, 1, 9), "april", ctx);
        assertEquals(asList(jan.id, march.id, feb.id), ids(DiaryCache.getEntries()));
        assertEquals(asList(jan.id), ids(DiaryCache.getEntriesByDate().get("2021-3-1")));

        // Moving it back to month 2, day 5 at an earlier time places it after march, both in the
        // list and within that day.
        DiaryCache.updateEntry(jan, at(2, 5, 8), "march", ctx);
        assertEquals(asList(march.id, jan.id, feb.id), ids(DiaryCache.getEntries()));
        Map<String, List<Diary>> byDay = DiaryCache.getEntriesByDate();
        assertEquals(asList(march.id, jan.id), ids(byDay.get("2021-2-5")));
        // Days left without diaries keep their keys with empty lists, so these lookups give size 0
        // rather than null.
        assertEquals(0, byDay.get("2021-0-1").size());
        assertEquals(0, byDay.get("2021-3-1").size());
        // Joining count, entry_date and entry_date_string into one string lets a single assertion
        // check that the row exists once and holds both new values.
        assertEquals("1 " + at(2, 5, 8) + " march", DatabaseUtils.stringForQuery(db(),
                "SELECT count(*) || ' ' || entry_date || ' ' || entry_date_string FROM Diary WHERE _id = ?",
                new String[]{String.valueOf(jan.id)}));
    }

    @Test
    public void diariesWithEqualTimesAreMovedOneAtATime() {
        Diary first = diary(at(2, 5, 10));
        Diary second = diary(at(2, 5, 10));
        Diary third = diary(at(2, 5, 10));

        // With three equal times on one day, only the moved diary changes place.
        DiaryCache.updateEntry(first, at(2, 5, 11), "later", ctx);

        // Its later time puts it at the head. The other two stay in the day list in an order the
        // test leaves unchecked.
        assertEquals(first.id, (long) ids(DiaryCache.getEntries()).get(0));
        List<Long> day = ids(DiaryCache.getEntriesByDate().get("2021-2-5"));
        assertEquals(3, day.size());
        assertEquals(first.id, (long) day.get(0));
        assertEquals(new HashSet<>(asList(first.id, second.id, third.id)), new HashSet<>(day));
    }

    @Test
    public void mediaOfADiaryMergeByAddedTimeAndTheGalleryLeavesAudioOut() {
        Diary older = diary(at(0, 1, 9));
        Diary newer = diary(at(2, 5, 10));
        image(newer, 10);
        video(newer, 5);
        audio(newer, 25);
        image(newer, 20);
        image(newer, 30);
        video(newer, 20);
        image(older, 100);

        // Before start, loadRecords gives null for a diary that already has media.
        assertNull(DiaryCache.loadRecords(newer.id));
        DiaryCache.start();
        // The diary's images, videos and audio merge by added time. At the tie at 20, the image,
        // added before the video, comes first.
        assertEquals("E5 I10 I20 E20 A25 I30", show(DiaryCache.loadRecords(newer.id)));
        DiaryCache.rebuildRecords();
        // The gallery holds no audio. The older diary's I100 leads despite the highest added time,
        // so this list is not one merge by added time across diaries.
        assertEquals("I100 E5 I10 I20 E20 I30", show(DiaryCache.getRecords()));
        assertEquals("E5 I10 I20 E20 A25 I30", show(DiaryCache.loadRecords(newer.id)));
    }

    @Test
    public void deletedMediaLeaveTheRecordsAndTheDatabase() {
        Diary d = diary(at(2, 5, 10));
        image(d, 1);
        Image gone = image(d, 2);
        Event clip = video(d, 3);
        Audio voice = audio(d, 4);
        DiaryCache.start();

        // Removes one list that mixes all three kinds of media.
        DiaryCache.deleteRecords(ctx, asList(gone, clip, voice));
        DiaryCache.rebuildRecords();

        assertEquals("I1", show(DiaryCache.getRecords()));
        assertEquals("I1", show(DiaryCache.loadRecords(d.id)));
        assertEquals(1, DatabaseUtils.queryNumEntries(db(), "Image"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "Video"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "Audio"));
        // a new recording for the same diary after its only one was deleted
        audio(d, 5);
        // The new recording shows up without another start or rebuildRecords call.
        assertEquals("I1 A5", show(DiaryCache.loadRecords(d.id)));
    }

    @Test
    public void theCurrentListenerIsSelectedAndTheOthersAreToldOfTheChange() {
        StringBuilder calls = new StringBuilder();
        DiaryCache.ChangeListener a = listener("a", calls);
        DiaryCache.ChangeListener b = listener("b", calls);
        DiaryCache.addListener(a);
        DiaryCache.addListener(b);

        // Passing b marks it as the current listener: b gets onSelected while a gets onChanged.
        DiaryCache.notifyListeners(b);
        DiaryCache.removeListener(b);
        // Expected to tell the remaining listener of a change. b, already removed, hears nothing,
        // which the last "a changed" shows.
        DiaryCache.start();

        assertEquals("a changed, b selected, a changed, ", calls.toString());
    }

    @Test
    public void whatWasStoredIsBackAfterARestart() throws Exception {
        Diary first = diary(at(0, 1, 9));
        Diary second = diary(at(2, 5, 10));
        Diary third = diary(at(2, 5, 12));
        DiaryCache.addAlarm(new Alarm(second.id, "a day out"), ctx);
        DiaryLocation place = new DiaryLocation(0, second.id, 52.5, 13.4);
        DiaryCache.addLocation(place, ctx);
        video(first, 5);
        image(second, 10);
        video(second, 20);
        audio(second, 25);
        image(second, 30);
        image(third, 40);
        DiaryCache.start();
        DiaryCache.rebuildRecords();
        String before = snapshot(second.id);

        // Reload order: restart, then start the executors, load from the database, and settle
        // before any view is read.
        TestSupport.restartProcess();
        AppExecutors.start();
        DiaryCache.load(ctx);
        TestSupport.settle();

        assertEquals(before, snapshot(second.id));
    }

    private String snapshot(long diaryId) {
        StringBuilder s = new StringBuilder();
        for (Diary d : DiaryCache.getEntries()) {
            s.append(d.id).append(' ').append(d.entryDate).append(' ').append(d.entryDateString).append('\n');
        }
        // A TreeMap sorts the day keys, so the snapshot does not depend on the iteration order of
        // getEntriesByDate.
        for (Map.Entry<String, List<Diary>> day : new TreeMap<>(DiaryCache.getEntriesByDate()).entrySet()) {
            s.append(day.getKey()).append(ids(day.getValue())).append('\n');
        }
        // Takes the first alarm and location of the diary. The restart test stores exactly one of
        // each for it.
        Alarm text = DiaryCache.getAlarms().get(diaryId).get(0);
        DiaryLocation place = DiaryCache.getLocations().get(diaryId).get(0);
        s.append(text.id).append(text.entryText).append(place.latitude).append(',').append(place.longitude);
        return s.append('\n').append(show(DiaryCache.getRecords())).append('\n')
                .append(show(DiaryCache.loadRecords(diaryId))).toString();
    }

    private static DiaryCache.ChangeListener listener(String name, StringBuilder calls) {
        return new DiaryCache.ChangeListener() {
            @Override
            public void onChanged() {
                // Both listeners append to the same builder, so the order of calls across
                // listeners is asserted as one string.
                calls.append(name).append(" changed, ");
            }

            @Override
            public void onSelected() {
                calls.append(name).append(" selected, ");
            }
        };
    }

    private Diary diary(long time) {
        // The description is "d" plus the time, so every diary made here has its own text.
        return DiaryCache.addEntry(new Diary(time, "d" + time), ctx);
    }

    private Image image(Diary diary, long addedTime) {
        return DiaryCache.addImage(new Image(0, diary.id, "/p/" + addedTime, addedTime, false), ctx);
    }

    private Event video(Diary diary, long addedTime) {
        return DiaryCache.addEvent(new Event(0, diary.id, "/v/" + addedTime, addedTime, false), ctx);
    }

    private Audio audio(Diary diary, long addedTime) {
        return DiaryCache.addAudio(new Audio(0, diary.id, "/a/" + addedTime, "", addedTime, false), ctx);
    }

    private SQLiteDatabase db() {
        return DiaryDbHelper.getInstance(ctx).getReadableDatabase();
    }

    private static List<Long> ids(List<Diary> diaries) {
        List<Long> ids = new ArrayList<>();
        for (Diary d : diaries) {
            ids.add(d.id);
        }
        return ids;
    }

    /** Kind and added time of each item, e.g. "I10 E20 A25" for an image, a video and an audio. */
    private static String show(List<? extends DiaryEntry> items) {
        StringBuilder s = new StringBuilder();
        for (DiaryEntry e : items) {
            // The first letter of the class's simple name marks the kind: Image gives I, Event
            // gives E and Audio gives A. Items are separated by single spaces.
            s.append(s.length() > 0 ? " " : "").append(e.getClass().getSimpleName().charAt(0))
                    .append(e.getAddedTime());
        }
        return s.toString();
    }
}
