/*
 * Stores and reads diary data in the SQLite tables Diary, Location, Entry, Video, Image and Audio
 * through the database that DiaryDbHelper.getInstance(context) returns. The insert, update and
 * delete methods each run a single statement inside their own transaction and hand back the model
 * object they were given, with its id filled in by insert. The load methods read a whole table and
 * group its rows into lists keyed by the row's entry_id. loadDiaries instead fills two maps the
 * caller supplies, one keyed by calendar day and one by id. loadImages and loadVideos also append
 * every row they read to the shared DiaryCache lists, so each call adds to those lists again.
 */
package torvador.net.mydiarymylife.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import torvador.net.mydiarymylife.model.Alarm;
import torvador.net.mydiarymylife.model.Diary;
import torvador.net.mydiarymylife.model.DiaryLocation;
import torvador.net.mydiarymylife.model.Event;
import torvador.net.mydiarymylife.model.Image;
import torvador.net.mydiarymylife.model.Audio;
import torvador.net.mydiarymylife.store.DiaryCache;

/**
 * All members are static, and each method takes a Context so it can reach the DiaryDbHelper
 * singleton; no connection or cursor is kept between calls.
 */
public final class DiaryDao {

    /**
     * On success the new row id is copied into diary.id; if insert reports failure the id is left
     * unchanged and the same object is still returned, so the id is the only sign of the outcome.
     */
    public static Diary insertDiary(Context context, Diary diary) {
        SQLiteDatabase database = DiaryDbHelper.getInstance(context).getWritableDatabase();
        database.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("entry_date", diary.entryDate);
        values.put("entry_date_string", diary.entryDateString);
        // SQLiteDatabase.insert returns the new row id, or -1 when the row could not be written.
        long id = database.insert("Diary", null, values);
        if (id != -1) {
            diary.id = id;
        }
        // The transaction is marked successful whatever insert returned, so endTransaction
        // commits; without this call endTransaction would roll the insert back.
        database.setTransactionSuccessful();
        database.endTransaction();
        return diary;
    }

    /**
     * Stores longitude in column lang and latitude in column lat; loadLocations reads lat before
     * lang into the DiaryLocation constructor, so those names and that order must stay matched.
     */
    public static DiaryLocation insertLocation(Context context, DiaryLocation location) {
        SQLiteDatabase database = DiaryDbHelper.getInstance(context).getWritableDatabase();
        database.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("entry_id", location.entryId);
        values.put("lang", location.longitude);
        values.put("lat", location.latitude);
        long id = database.insert("Location", null, values);
        if (id != -1) {
            location.id = id;
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        return location;
    }

    /**
     * Unlike the other insert methods, this one returns null when the row is not created, either
     * because insert returned -1 or because an exception was thrown.
     */
    public static Alarm insertEntry(Context context, Alarm entry) {
        SQLiteDatabase database = DiaryDbHelper.getInstance(context).getWritableDatabase();
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("entry_id", entry.entryId);
            values.put("entry_text", entry.entryText);
            long id = database.insert("Entry", null, values);
            if (id != -1) {
                entry.id = id;
                // The transaction is committed only on this path, once a real row id is known.
                database.setTransactionSuccessful();
                database.endTransaction();
                return entry;
            }
            // No successful mark was set, so ending the transaction rolls it back before null is
            // returned.
            database.endTransaction();
            return null;
        } catch (Exception e) {
            database.endTransaction();
            return null;
        }
    }

    /**
     * Rewrites the Diary row whose _id equals diary.id and returns the same object. The count that
     * update returns is ignored, so an id that matches no row passes silently.
     */
    public static Diary updateDiary(Context context, Diary diary) {
        SQLiteDatabase database = DiaryDbHelper.getInstance(context).getWritableDatabase();
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // _id is written back with its own value, so the key of the matched row does not
            // change.
            values.put("_id", diary.id);
            values.put("entry_date", diary.entryDate);
            values.put("entry_date_string", diary.entryDateString);
            // The id is bound through the ? placeholder as a string; SQLite compares it with the
            // integer _id column.
            database.update("Diary", values, "_id = ? ", new String[]{String.valueOf(diary.id)});
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception e) {
            database.endTransaction();
        }
        return diary;
    }

    /**
     * Rewrites entry_id and entry_text of the Entry row whose _id is entry.id. If an exception
     * occurs the transaction is rolled back and the unchanged object is still returned.
     */
    public static Alarm updateEntry(Context context, Alarm entry) {
        SQLiteDatabase database = DiaryDbHelper.getInstance(context).getWritableDatabase();
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("entry_id", entry.entryId);
            values.put("entry_text", entry.entryText);
            database.update("Entry", values, "_id = ? ", new String[]{String.valueOf(entry.id)});
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception e) {
            database.endTransaction();
        }
        return entry;
    }

    /**
     * Rewrites the Location row keyed by location.id, with longitude again going to lang and
     * latitude to lat, as in insertLocation.
     */
    public static DiaryLocation updateLocation(Context context, DiaryLocation location) {
        SQLiteDatabase database = DiaryDbHelper.getInstance(context).getWritableDatabase();
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("entry_id", location.entryId);
            values.put("lang", location.longitude);
            values.put("lat", location.latitude);
            database.update("Location", values, "_id =? ", new String[]{String.valueOf(location.id)});
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception e) {
            database.endTransaction();
        }
        return location;
    }

    /**
     * Writes videoPath into both video_path and thumb_path. As in insertDiary, the transaction
     * commits even when insert returns -1, and only a real row id is copied into the Event.
     */
    public static Event insertVideo(final Context context, Event video) {
        SQLiteDatabase database = DiaryDbHelper.getInstance(context).getWritableDatabase();
        database.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("entry_id", video.getEntryId());
        values.put("video_path", video.videoPath);
        values.put("thumb_path", video.videoPath);
        values.put("addedTime", video.getAddedTime());
        // Booleans are stored as 1 or 0; the load methods treat any nonzero value as true.
        values.put("deleted", video.isDeleted() ? 1 :0);
        long id = database.insert("Video", null, values);
        if (id != -1) {
            video.setId(id);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        return video;
    }

    /**
     * The single imagePath is written into all three path columns; loadImages later builds the
     * Image from full_resolution_image.
     */
    public static Image insertImage(final Context context, final Image image) {
        SQLiteDatabase database = DiaryDbHelper.getInstance(context).getWritableDatabase();
        database.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("entry_id", image.getEntryId());
        values.put("thumb_location", image.imagePath);
        values.put("full_resolution_image", image.imagePath);
        values.put("phone_image", image.imagePath);
        values.put("addedTime", image.getAddedTime());
        values.put("deleted", image.isDeleted() ? 1 :0);
        long id = database.insert("Image", null, values);
        if (id != -1) {
            image.setId(id);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        return image;
    }

    /**
     * Stores path, description, addedTime and the deleted flag as 1 or 0. The new row id goes onto
     * the Audio only when insert does not return -1.
     */
    public static Audio insertAudio(final Context context, final Audio audio) {
        SQLiteDatabase database = DiaryDbHelper.getInstance(context).getWritableDatabase();
        database.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("entry_id", audio.getEntryId());
        values.put("path", audio.path);
        values.put("description", audio.description);
        values.put("addedTime", audio.getAddedTime());
        values.put("deleted", audio.isDeleted() ? 1 : 0);
        long id = database.insert("Audio", null, values);
        if (id != -1) {
            audio.setId(id);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        return audio;
    }

    /**
     * Deletes only the Diary row with this id; this method issues no delete against Location,
     * Entry, Image, Video or Audio rows that carry the same entry_id.
     */
    public static void deleteDiary(final Context context, final Diary diary) {
        SQLiteDatabase database = DiaryDbHelper.getInstance(context).getWritableDatabase();
        database.beginTransaction();
        try {
            database.delete("Diary", "_id = ? ", new String[]{String.valueOf(diary.id)});
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception e) {
            database.endTransaction();
        }
    }

    /**
     * Removes the Image row by its id only; an Image already appended to DiaryCache by loadImages
     * stays in that list.
     */
    public static void deleteImage(final Context context, final Image image) {
        SQLiteDatabase database = DiaryDbHelper.getInstance(context).getWritableDatabase();
        database.beginTransaction();
        try {
            database.delete("Image", "_id = ? ", new String[]{String.valueOf(image.getId())});
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception e) {
            database.endTransaction();
        }
    }

    /**
     * Removes the Video row by the Event's id; the Event stays in DiaryCache.getEvents() if
     * loadVideos put it there.
     */
    public static void deleteVideo(final Context context, final Event video) {
        SQLiteDatabase database = DiaryDbHelper.getInstance(context).getWritableDatabase();
        database.beginTransaction();
        try {
            database.delete("Video", "_id = ? ", new String[]{String.valueOf(video.getId())});
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception e) {
            database.endTransaction();
        }
    }

    /**
     * Removes the Audio row by its id; if the delete throws, the transaction rolls back and the
     * exception is swallowed.
     */
    public static void deleteAudio(final Context context, final Audio audio) {
        SQLiteDatabase database = DiaryDbHelper.getInstance(context).getWritableDatabase();
        database.beginTransaction();
        try {
            database.delete("Audio", "_id = ? ", new String[]{String.valueOf(audio.getId())});
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception e) {
            database.endTransaction();
        }
    }

    /**
     * Removes the Location row by location.id; a missing id deletes nothing and raises no error.
     */
    public static void deleteLocation(final Context context, final DiaryLocation location) {
        SQLiteDatabase database = DiaryDbHelper.getInstance(context).getWritableDatabase();
        database.beginTransaction();
        try {
            database.delete("Location", "_id = ? ", new String[]{String.valueOf(location.id)});
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception e) {
            database.endTransaction();
        }
    }

    /**
     * Removes the Entry row whose _id is entry.id, not the rows matching its entry_id.
     */
    public static void deleteEntry(final Context context, final Alarm entry) {
        SQLiteDatabase database = DiaryDbHelper.getInstance(context).getWritableDatabase();
        database.beginTransaction();
        try {
            database.delete("Entry", "_id = ? ", new String[]{String.valueOf(entry.id)});
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception e) {
            database.endTransaction();
        }
    }
    /**
     * Class-level Calendar instances reused on every row of every loadDiaries call. They use the
     * default time zone, which decides the day a timestamp falls on.
     */
    static Calendar entryCalendar = Calendar.getInstance();
    static Calendar dayCalendar = Calendar.getInstance();
    /**
     * Returns every diary newest first and, while doing so, fills the caller's maps. The maps are
     * not cleared first, so calling twice with the same maps appends each diary to its day list a
     * second time.
     */
    public static List<Diary> loadDiaries(final Context context,
                                          final Map<String, List<Diary>> dayToDiaryMap,
                                          final Map<Long, Diary> idToDiaryMap) {
        SQLiteDatabase database = DiaryDbHelper.getInstance(context).getReadableDatabase();
        // Sorting by entry_date DESC makes both the returned list and each day's list run from
        // newest to oldest.
        Cursor cursor = database.query("Diary", new String[]{"_id", "entry_date", "entry_date_string"}, null, null, null, null, "entry_date DESC");
        List<Diary> list = new ArrayList<>();
        // moveToFirst puts the cursor on the first row; the count check returns an empty list for
        // an empty table before the do-while reads any column.
        cursor.moveToFirst();
        if (cursor.getCount() <= 0) {
            cursor.close();
            return list;
        }
        do {
            // entry_date is read as epoch milliseconds so it can drive entryCalendar and become
            // the day key.
            long timestamp = cursor.getLong(cursor.getColumnIndex("entry_date"));
            Diary diary = new Diary(cursor.getInt(cursor.getColumnIndex("_id")),
                    timestamp,
                    cursor.getString(cursor.getColumnIndex("entry_date_string")));
            list.add(diary);
            // Converting the timestamp gives the local year, month and day used to build the key
            // below.
            entryCalendar.setTimeInMillis(timestamp);
            dayCalendar.set(entryCalendar.get(Calendar.YEAR), entryCalendar.get(Calendar.MONTH), entryCalendar.get(Calendar.DAY_OF_MONTH));
            // Day key as year-month-day, with the month zero-based as Calendar returns it
            String key = ""+entryCalendar.get(Calendar.YEAR)+"-"+entryCalendar.get(Calendar.MONTH)+"-"+entryCalendar.get(Calendar.DAY_OF_MONTH);
            // Groups diaries by day: the first diary of a day creates its list, and later ones are
            // appended in cursor order.
            List<Diary> daysDiaries = dayToDiaryMap.get(key);
            if (daysDiaries != null) {
                daysDiaries.add(diary);
            } else {
                daysDiaries = new ArrayList<>();
                daysDiaries.add(diary);
                dayToDiaryMap.put(key, daysDiaries);
            }
            // One diary per id; a repeated id replaces the earlier value.
            idToDiaryMap.put(diary.id, diary);
        } while (cursor.moveToNext());
        cursor.close();
        return list;
    }

    /**
     * Groups every Audio row by entry_id. With no ORDER BY, the order within each list is whatever
     * order SQLite returns, and rows with the deleted flag set are included.
     */
    public static Map<Long, List<Audio>> loadAudios(final Context context) {
        SQLiteDatabase database = DiaryDbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = database.query("Audio", new String[]{"_id", "entry_id", "path", "description", "addedTime", "deleted"}, null, null, null, null, null);
        Map<Long, List<Audio>> idToAudioListMap = new HashMap<>();
        cursor.moveToFirst();
        if (cursor.getCount() <= 0) {
            cursor.close();
            return idToAudioListMap;
        }
        do {
            // entry_id becomes the map key, so all audio for one entry ends up in a single list.
            long entryId = cursor.getInt(cursor.getColumnIndex("entry_id"));
            Audio audio = new Audio(cursor.getInt(cursor.getColumnIndex("_id")),
                    entryId,
                    cursor.getString(cursor.getColumnIndex("path")),
                    cursor.getString(cursor.getColumnIndex("description")),
                    cursor.getLong(cursor.getColumnIndex("addedTime")),
                    cursor.getInt(cursor.getColumnIndex("deleted")) != 0);
            // The first audio for an entry creates its list; later audio for that entry is
            // appended to the same list.
            List<Audio> diaryAudios = idToAudioListMap.get(entryId);
            if (diaryAudios != null) {
                diaryAudios.add(audio);
            } else {
                diaryAudios = new ArrayList<>();
                diaryAudios.add(audio);
                idToAudioListMap.put(entryId, diaryAudios);
            }
        } while (cursor.moveToNext());
        cursor.close();
        return idToAudioListMap;
    }

    /**
     * Groups Image rows by entry_id, newest addedTime first. Rows with deleted set are returned as
     * well, carrying deleted == true.
     */
    public static Map<Long, List<Image>> loadImages(final Context context) {
        SQLiteDatabase database = DiaryDbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = database.query("Image",
                new String[]{"_id", "entry_id", "thumb_location", "phone_image", "full_resolution_image", "addedTime", "deleted"},
                null, null, null, null, "addedTime DESC");
        Map<Long, List<Image>> idToImageListMap = new HashMap<>();
        cursor.moveToFirst();
        if (cursor.getCount() <= 0) {
            cursor.close();
            return idToImageListMap;
        }
        do {
            // entry_id is the grouping key; _id becomes the Image's own id.
            long entryId = cursor.getInt(cursor.getColumnIndex("entry_id"));
            long id = cursor.getInt(cursor.getColumnIndex("_id"));
            String fullResolutionImage = cursor.getString(cursor.getColumnIndex("full_resolution_image"));
            long addedTime = cursor.getLong(cursor.getColumnIndex("addedTime"));
            boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
            // The Image path comes from full_resolution_image, which insertImage fills with the
            // same path as the other two image columns.
            Image image = new Image(id, entryId, fullResolutionImage, addedTime, deleted);
            List<Image> diaryImages = idToImageListMap.get(entryId);
            if (diaryImages != null) {
                diaryImages.add(image);
            } else {
                diaryImages = new ArrayList<>();
                diaryImages.add(image);
                idToImageListMap.put(entryId, diaryImages);
            }
            // Every image row is also appended to the DiaryCache image list, whatever its
            // deleted flag. Each call appends again.
            DiaryCache.getImages().add(image);
        } while (cursor.moveToNext());
        cursor.close();
        return idToImageListMap;
    }

    /**
     * Groups Location rows by entry_id in unspecified order; an empty table gives an empty map,
     * not null.
     */
    public static Map<Long, List<DiaryLocation>> loadLocations(final Context context) {
        SQLiteDatabase database = DiaryDbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = database.query("Location", new String[]{"_id", "entry_id", "lat", "lang"}, null, null, null, null, null);
        Map<Long, List<DiaryLocation>> idToLocationListMap = new HashMap<>();
        cursor.moveToFirst();
        if (cursor.getCount() <= 0) {
            cursor.close();
            return idToLocationListMap;
        }
        do {
            // The constructor receives lat then lang, the reverse of the longitude-then-latitude
            // order used by the insert and update methods.
            long entryId = cursor.getInt(cursor.getColumnIndex("entry_id"));
            DiaryLocation location = new DiaryLocation(cursor.getInt(cursor.getColumnIndex("_id")),
                    entryId,
                    cursor.getDouble(cursor.getColumnIndex("lat")),
                    cursor.getDouble(cursor.getColumnIndex("lang")));
            List<DiaryLocation> diaryLocations = idToLocationListMap.get(entryId);
            if (diaryLocations != null) {
                diaryLocations.add(location);
            } else {
                diaryLocations = new ArrayList<>();
                diaryLocations.add(location);
                idToLocationListMap.put(entryId, diaryLocations);
            }
        } while (cursor.moveToNext());
        cursor.close();
        return idToLocationListMap;
    }

    /**
     * Reads the Entry table into Alarm objects grouped by entry_id; the Alarm's own id comes from
     * _id.
     */
    public static Map<Long, List<Alarm>> loadEntries(final Context context) {
        SQLiteDatabase database = DiaryDbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = database.query("Entry", new String[]{"_id", "entry_id", "entry_text"}, null, null, null, null, null);
        Map<Long, List<Alarm>> diaryIdEntryListMap = new HashMap<>();
        cursor.moveToFirst();
        if (cursor.getCount() <= 0) {
            cursor.close();
            return diaryIdEntryListMap;
        }
        do {
            long entryId = cursor.getInt(cursor.getColumnIndex("entry_id"));
            Alarm entry = new Alarm(cursor.getLong(cursor.getColumnIndex("_id")),
                    entryId,
                    cursor.getString(cursor.getColumnIndex("entry_text")));
            // The first Entry row for an entry_id creates its list, and later rows with the same
            // entry_id are appended to it.
            List<Alarm> diaryEntries = diaryIdEntryListMap.get(entryId);
            if (diaryEntries != null) {
                diaryEntries.add(entry);
            } else {
                diaryEntries = new ArrayList<>();
                diaryEntries.add(entry);
                diaryIdEntryListMap.put(entryId, diaryEntries);
            }
        } while (cursor.moveToNext());
        cursor.close();
        return diaryIdEntryListMap;
    }

    /**
     * Groups Video rows by entry_id, newest addedTime first, and includes rows whose deleted flag
     * is set.
     */
    public static Map<Long, List<Event>> loadVideos(final Context context) {
        SQLiteDatabase database = DiaryDbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = database.query("Video", new String[]{"_id", "entry_id", "thumb_path", "video_path", "addedTime", "deleted"},
                null, null, null, null, "addedTime DESC");
        Map<Long, List<Event>> idToEventsListMap = new HashMap<>();
        cursor.moveToFirst();
        if (cursor.getCount() <= 0) {
            cursor.close();
            return idToEventsListMap;
        }
        do {
            long entryId = cursor.getInt(cursor.getColumnIndex("entry_id"));
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            String videoPath = cursor.getString(cursor.getColumnIndex("video_path"));
            long addedTime = cursor.getLong(cursor.getColumnIndex("addedTime"));
            boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
            // The Event carries only the video path; thumb_path is not used.
            Event event = new Event(id, entryId, videoPath, addedTime, deleted);
            List<Event> diaryEvents = idToEventsListMap.get(entryId);
            if (diaryEvents != null) {
                diaryEvents.add(event);
            } else {
                diaryEvents = new ArrayList<>();
                diaryEvents.add(event);
                idToEventsListMap.put(entryId, diaryEvents);
            }
            // As with images, each Event read is appended to DiaryCache.getEvents(), so repeated
            // calls add duplicates and deleted rows are added too.
            DiaryCache.getEvents().add(event);
        } while (cursor.moveToNext());
        cursor.close();
        return idToEventsListMap;
    }
}
