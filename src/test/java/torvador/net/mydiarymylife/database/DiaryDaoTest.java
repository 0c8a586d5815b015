/*
 * Exercises DiaryDao's write and load calls against the store of a freshly restarted process under
 * Robolectric. Each test inserts rows, edits one and deletes another. It then loads the rows and
 * checks that only the survivors come back, with the edited values, grouped by the diary id they
 * belong to. Diaries also fill two maps that the caller passes in, one keyed by day string and one
 * by id. Helpers render rows as strings, so a single assertEquals checks ids, fields and order
 * together.
 */
package torvador.net.mydiarymylife.database;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import torvador.net.mydiarymylife.TestSupport;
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
import static org.junit.Assert.assertTrue;

/** Rows written through DiaryDao come back from its loaders, grouped under their diary. */
@RunWith(RobolectricTestRunner.class)
public class DiaryDaoTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The first test expects an empty load right after this call, so each test relies on
        // starting without rows left by an earlier test.
        TestSupport.restartProcess();
    }

    @Test
    public void diariesComeBackNewestFirstFiledByDayAndId() {
        Map<String, List<Diary>> byDay = new HashMap<>();
        Map<Long, Diary> byId = new HashMap<>();
        // loadDiaries both returns the list and fills the two maps passed in; with no diaries
        // stored, the list and the day map are both empty.
        assertTrue(DiaryDao.loadDiaries(ctx, byDay, byId).isEmpty());
        assertTrue(byDay.isEmpty());

        // moved starts in January and is later moved to the same day as march at a later hour. The
        // expected order, moved before march, therefore shows sorting by stored date, newest
        // first, not by insertion order or id.
        Diary moved = DiaryDao.insertDiary(ctx, new Diary(at(0, 31, 10), "jan"));
        Diary march = DiaryDao.insertDiary(ctx, new Diary(at(2, 5, 10), "march"));
        Diary gone = DiaryDao.insertDiary(ctx, new Diary(at(2, 6, 10), "gone"));
        moved.entryDate = at(2, 5, 12);
        moved.entryDateString = "moved";
        // updateDiary rewrites the row with moved.id and deleteDiary removes gone, so exactly two
        // diaries remain to be loaded.
        DiaryDao.updateDiary(ctx, moved);
        DiaryDao.deleteDiary(ctx, gone);

        List<Diary> loaded = DiaryDao.loadDiaries(ctx, byDay, byId);
        assertEquals(moved.id + " " + at(2, 5, 12) + " moved|" + march.id + " " + at(2, 5, 10) + " march|",
                diaries(loaded));
        // After the update both survivors fall on one day, so the day map holds a single key; the
        // January day that moved had before the update leaves no key behind.
        assertEquals(new HashSet<>(asList("2021-2-5")), byDay.keySet());
        assertEquals(diaries(loaded), diaries(byDay.get("2021-2-5")));
        assertEquals(new HashSet<>(asList(moved.id, march.id)), byId.keySet());
        assertEquals("march", byId.get(march.id).entryDateString);
    }

    @Test
    public void textsAndLocationsComeBackEditedAndGroupedByDiary() {
        // The first Alarm argument is the diary id the text belongs to (1 or 2 here); loadEntries
        // groups the texts into lists keyed by that id, as the key set check below shows.
        Alarm first = DiaryDao.insertEntry(ctx, new Alarm(1, "one"));
        DiaryDao.insertEntry(ctx, new Alarm(2, "two"));
        Alarm gone = DiaryDao.insertEntry(ctx, new Alarm(2, "three"));
        first.entryText = "edited";
        DiaryDao.updateEntry(ctx, first);
        // Deleting three leaves diary 2 with only its "two" text, which the size check below
        // confirms.
        DiaryDao.deleteEntry(ctx, gone);

        Map<Long, List<Alarm>> texts = DiaryDao.loadEntries(ctx);
        assertEquals(new HashSet<>(asList(1L, 2L)), texts.keySet());
        assertEquals(first.id + " edited", texts.get(1L).get(0).id + " " + texts.get(1L).get(0).entryText);
        assertEquals(1, texts.get(2L).size());
        assertEquals("two", texts.get(2L).get(0).entryText);

        // Each location is passed id 0; the returned copy carries the id that the update and
        // delete calls later use, and that place() compares.
        DiaryLocation here = DiaryDao.insertLocation(ctx, new DiaryLocation(0, 1, 52.52, 13.4));
        DiaryLocation there = DiaryDao.insertLocation(ctx, new DiaryLocation(0, 2, -33.86, 151.2));
        // away shares diary 2 with there; once it is deleted, place() can assert exactly one
        // location per diary.
        DiaryLocation away = DiaryDao.insertLocation(ctx, new DiaryLocation(0, 2, 1, 1));
        here.latitude = 48.85;
        here.longitude = 2.35;
        DiaryDao.updateLocation(ctx, here);
        DiaryDao.deleteLocation(ctx, away);

        Map<Long, List<DiaryLocation>> places = DiaryDao.loadLocations(ctx);
        assertEquals(new HashSet<>(asList(1L, 2L)), places.keySet());
        assertEquals(here.id + " 48.85,2.35", place(places.get(1L)));
        assertEquals(there.id + " -33.86,151.2", place(places.get(2L)));
    }

    @Test
    public void mediaComeBackWithPathTimeAndDeletedFlagGroupedByDiary() {
        // Each media row keeps a path, an added time and a deleted flag. hidden is stored with the
        // flag set and still comes back, so the loaders return rows whatever that flag holds.
        Image photo = DiaryDao.insertImage(ctx, new Image(0, 1, "/p/a.jpg", 100, false));
        Image hidden = DiaryDao.insertImage(ctx, new Image(0, 2, "/p/b.jpg", 200, true));
        // Each deleted image, video and audio row is inserted and removed at once. As a result,
        // videos come back only under diary 1 and audios only under diary 2.
        DiaryDao.deleteImage(ctx, DiaryDao.insertImage(ctx, new Image(0, 1, "/p/c.jpg", 300, false)));
        Event clip = DiaryDao.insertVideo(ctx, new Event(0, 1, "/v/a.mp4", 150, false));
        DiaryDao.deleteVideo(ctx, DiaryDao.insertVideo(ctx, new Event(0, 2, "/v/b.mp4", 160, false)));
        Audio voice = DiaryDao.insertAudio(ctx, new Audio(0, 2, "/a/a.3gp", "note", 250, true));
        DiaryDao.deleteAudio(ctx, DiaryDao.insertAudio(ctx, new Audio(0, 1, "/a/b.3gp", "", 260, false)));

        Map<Long, List<Image>> images = DiaryDao.loadImages(ctx);
        assertEquals(new HashSet<>(asList(1L, 2L)), images.keySet());
        assertEquals(row(photo, photo.imagePath), row(images.get(1L).get(0), images.get(1L).get(0).imagePath));
        assertEquals(row(hidden, hidden.imagePath), row(images.get(2L).get(0), images.get(2L).get(0).imagePath));
        assertEquals(1, images.get(1L).size());

        Map<Long, List<Event>> videos = DiaryDao.loadVideos(ctx);
        assertEquals(new HashSet<>(asList(1L)), videos.keySet());
        assertEquals(row(clip, clip.videoPath), row(videos.get(1L).get(0), videos.get(1L).get(0).videoPath));

        Map<Long, List<Audio>> audios = DiaryDao.loadAudios(ctx);
        assertEquals(new HashSet<>(asList(2L)), audios.keySet());
        Audio loaded = audios.get(2L).get(0);
        // For audio, path and description are joined into the compared content, so both fields are
        // checked in one comparison.
        assertEquals(row(voice, voice.path + voice.description), row(loaded, loaded.path + loaded.description));
    }

    /**
     * Writes id, date and date text for each diary with a '|' after each, so equal strings mean
     * the same rows in the same order.
     */
    private static String diaries(List<Diary> list) {
        StringBuilder s = new StringBuilder();
        for (Diary d : list) {
            s.append(d.id).append(' ').append(d.entryDate).append(' ').append(d.entryDateString).append('|');
        }
        return s.toString();
    }

    private static String place(List<DiaryLocation> list) {
        assertEquals(1, list.size());
        return list.get(0).id + " " + list.get(0).latitude + "," + list.get(0).longitude;
    }

    /**
     * Going through the shared DiaryEntry accessors lets one helper serve images, videos and
     * audio; the positive id check proves the insert assigned one.
     */
    private static String row(DiaryEntry e, String content) {
        assertTrue(e.getId() > 0);
        return e.getId() + " " + e.getEntryId() + " " + content + " " + e.getAddedTime() + " " + e.isDeleted();
    }
}
