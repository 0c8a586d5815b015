package torvador.net.mydiarymylife.store;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import torvador.net.mydiarymylife.concurrency.AppExecutors;
import torvador.net.mydiarymylife.database.DiaryDao;
import torvador.net.mydiarymylife.model.Alarm;
import torvador.net.mydiarymylife.model.Audio;
import torvador.net.mydiarymylife.model.Diary;
import torvador.net.mydiarymylife.model.DiaryEntry;
import torvador.net.mydiarymylife.model.DiaryLocation;
import torvador.net.mydiarymylife.model.Event;
import torvador.net.mydiarymylife.model.Image;

@SuppressWarnings("WeakerAccess")
public class DiaryCache {

    private static List<Diary> entries = new ArrayList<Diary>();
    private static Map<Long, List<Alarm>> alarms = new HashMap<Long, List<Alarm>>();
    private static Map<Long, List<Audio>> audios = new HashMap<Long, List<Audio>>();
    private static Map<Long, List<Event>> events = new HashMap<Long, List<Event>>();
    private static Map<Long, List<Image>> images = new HashMap<Long, List<Image>>();
    private static Map<Long, List<DiaryLocation>> locations = new HashMap<Long, List<DiaryLocation>>();
    private static List<ChangeListener> listeners = new LinkedList<ChangeListener> ();
    private static List<DiaryEntry> records = new ArrayList<DiaryEntry>();
    private static List<Image> imageList = new ArrayList<>();
    private static List<Event> eventList = new ArrayList<>();
    public static final String TAG = "DApp" + DiaryCache.class.getSimpleName();
    private static Queue<DiaryLocation> locationQueue = new LinkedList<>();
    private static Queue<DiaryLocation> deletedLocations = new LinkedList<>();
    private static Map<Long, Diary> entriesById = new HashMap<Long, Diary>() ;
    static ReentrantLock lock = new ReentrantLock();
    private static Lock sortLock = new ReentrantLock();
    private static boolean ready = false;
    private static boolean loaded = false;

    private static Map<String, List<Diary>> entriesByDate = new HashMap<String,
            List<Diary>>();

    public static Queue<DiaryLocation> getDeletedLocations() {
        return deletedLocations;
    }

    public static Queue<DiaryLocation> getLocationQueue() {
        return locationQueue;
    }

    public static Map<Long, Diary> getEntriesById() {
        return entriesById;
    }

    public static List<Image> getImages() {
        return imageList;
    }


    public static List<Event> getEvents() {
        return eventList;
    }

    /**
     * Reads every stored diary once per process on AppExecutors.executor, then rebuilds the
     * records and tells the listeners on the main thread. The image and video loaders also fill
     * getImages and getEvents.
     */
    public static synchronized void load(Context context) {
        if (loaded) {
            return;
        }
        loaded = true;
        final Context appContext = context.getApplicationContext();
        AppExecutors.executor.submit(() -> {
            setEntries(DiaryDao.loadDiaries(appContext, entriesByDate, entriesById));
            setAlarms(DiaryDao.loadEntries(appContext));
            setAudios(DiaryDao.loadAudios(appContext));
            setEvents(oldestFirst(DiaryDao.loadVideos(appContext)));
            setImages(oldestFirst(DiaryDao.loadImages(appContext)));
            setLocations(DiaryDao.loadLocations(appContext));
            new Handler(Looper.getMainLooper()).post(() -> {
                rebuildRecords();
                start();
            });
        });
    }

    /**
     * The image and video rows are read newest first; collectRecords merges them oldest first, as
     * they are added while the app runs.
     */
    private static <T> Map<Long, List<T>> oldestFirst(Map<Long, List<T>> byDiary) {
        for (List<T> list : byDiary.values()) {
            Collections.reverse(list);
        }
        return byDiary;
    }

    /**
     * ready is set before listeners run, so loadRecords called from onChanged returns records
     * instead of null.
     */
    public static void start() {
        ready = true;
        lock.lock();
        for (ChangeListener listener : listeners) {
            listener.onChanged();
        }
        lock.unlock();
    }
    public static void addListener(ChangeListener listener) {
        lock.lock();
        listeners.add(listener);
        lock.unlock();
    }

    public static void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * The listener equal to current gets onSelected and all others get onChanged. current must not
     * be null.
     */
    public static void notifyListeners(ChangeListener current) {

        for (ChangeListener listener : listeners) {


            if (! current.equals(listener) ) {
                listener.onChanged();
            } else {
                listener.onSelected();
            }

        }

    }

    public static Map<String, List<Diary>> getEntriesByDate() {
        return entriesByDate;
    }

    public static List<Diary> getEntries() {
        return entries;
    }

    public static void setEntries(List<Diary> entries) {
        DiaryCache.entries = entries;
    }

    public static Map<Long, List<Alarm>> getAlarms() {
        return alarms;
    }

    public static void setAlarms(Map<Long, List<Alarm>> alarms) {
        DiaryCache.alarms = alarms;
    }

    public static void setAudios(Map<Long, List<Audio>> audios) {
        DiaryCache.audios = audios;
    }

    public static void setEvents(Map<Long, List<Event>> events) {
        DiaryCache.events = events;
    }

    public static void setImages(Map<Long, List<Image>> images) {
        DiaryCache.images = images;
    }

    public static Map<Long, List<DiaryLocation>> getLocations() {
        return locations;
    }

    public static void setLocations(Map<Long, List<DiaryLocation>> locations) {
        DiaryCache.locations = locations;
    }

    public static List<DiaryEntry> getRecords() {
        return records;
    }



    /**
     * Every image is appended under its entry id and to the flat records list, so one key can hold
     * many images.
     */
    public static Image addImage(Image image, Context context) {
        Image record = DiaryDao.insertImage(context, image);
        List<Image> list = images.get(record.getEntryId());
        if (list != null) {
            list.add(record);
            images.put(record.getEntryId(), list);
        } else {
            List<Image> imageList = new ArrayList<>();
            imageList.add(record);
            images.put(record.getEntryId(), imageList);
        }
        records.add(record);
        return record;
    }

    public static Event addEvent(Event event, Context context) {
        Event record = DiaryDao.insertVideo(context, event);
        List<Event> list = events.get(record.getEntryId());
        if (list != null) {
            list.add(record);
            events.put(record.getEntryId(), list);
        } else {
            List<Event> eventList = new ArrayList<>();
            eventList.add(record);
            events.put(record.getEntryId(), eventList);
        }
        records.add(record);
        return record;
    }

    public static Audio addAudio(Audio audio, Context context) {
        Audio record = DiaryDao.insertAudio(context, audio);

        List<Audio> list = audios.get(record.getEntryId());
        if (list != null) {
            list.add(record);
            audios.put(record.getEntryId(), list);
        } else {
            List<Audio> audioList = new ArrayList<>();
            audioList.add(record);
            audios.put(record.getEntryId(), audioList);
        }
        return record;
    }

    public static DiaryLocation addLocation(DiaryLocation location, Context context) {
        DiaryLocation record = DiaryDao.insertLocation(context, location);
        long diaryId = record.entryId;
        List<DiaryLocation> list = locations.get(diaryId);
        if (list != null) {
            // Keeps one location per diary in the map. Each record is also queued for whoever
            // drains the location queue.
            list.set(0, record);
            locations.put(diaryId, list);
        } else {
            List<DiaryLocation> locationList = new ArrayList<>();
            locationList.add(record);
            locations.put(diaryId, locationList);
        }
        locationQueue.offer(record);
        return record;
    }

    public static Diary addEntry(Diary entry, Context context) {

        // The stored copy returned by the DAO is what goes into the cache, so its id and entryDate are the
        // values the indexes use.
        Diary dbEntry = DiaryDao.insertDiary(context, entry);
        placeEntry(dbEntry, dbEntry.entryDate, dbEntry.entryDateString, context,false);

        entriesById.put(dbEntry.id, dbEntry);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dbEntry.entryDate);
        // Builds the day key as year-month-day. Calendar.MONTH is zero-based, so January gives
        // "-0-". Every other key must be built the same way.
        String dateString = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH)
                + "-" + calendar.get(Calendar.DATE);

        List<Diary> list = entriesByDate.get(dateString);

        if (list != null) {
            // The day list is kept newest first, and a new diary may be older than the others.
            int at = 0;
            while (at < list.size() && list.get(at).entryDate > dbEntry.entryDate) {
                at++;
            }
            list.add(at, dbEntry);
        } else {
            list = new ArrayList<>();
            list.add(dbEntry);
            entriesByDate.put(dateString, list);
        }

        return dbEntry;
    }

    public static Alarm addAlarm(Alarm alarm, Context context) {
        Alarm insertedEntry = DiaryDao.insertEntry(context, alarm);
        List<Alarm> list = alarms.get(insertedEntry.entryId);
        if (list != null) {
            // The list is already in the map, so replacing its first element is enough and no put
            // is needed.
            list.set(0, insertedEntry);

        } else {
            List<Alarm> alarmList = new ArrayList<Alarm>();
            alarmList.add(insertedEntry);
            alarms.put(insertedEntry.entryId, alarmList);
        }

        return insertedEntry;
    }

    /**
     * The old date key must be built from entryDate before placeEntry overwrites it. Otherwise the diary
     * could not be found in its old day list.
     */
    public static void updateEntry(Diary diary, long timeStamp, String title, Context context) {

        long oldTimeStamp = diary.entryDate;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(oldTimeStamp);
        String oldDateString = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH)
                + "-" + calendar.get(Calendar.DATE);
        List<Diary> oldEntryList = entriesByDate.get(oldDateString);

        if (oldEntryList != null) {
            for (int i =0; i < oldEntryList.size(); i++) {
                if (oldEntryList.get(i).id == diary.id) {
                    oldEntryList.remove(i);
                    break;
                }
            }
        }

        placeEntry(diary, timeStamp, title, context, true);
        calendar.setTimeInMillis(diary.entryDate);
        String dateString = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH)
                + "-" + calendar.get(Calendar.DATE);
        List<Diary> list = entriesByDate.get(dateString);
        boolean placed = false;
        // The day list is kept newest first. The diary goes before the first entry with entryDate <= its
        // own, or at the end if there is none.
        if (list != null) {
            for (int i =0; i < list.size(); i++) {
                if (list.get(i).entryDate <= diary.entryDate) {
                    list.add(i, diary);
                    placed = true;
                    break;
                }
            }
            if (! placed) {
                list.add(diary);
            }

        } else {
            list = new ArrayList<Diary>();
            list.add(diary);
            entriesByDate.put(dateString, list);
        }


    }

    private static void placeEntry(Diary diary, long timeStamp, String title, Context context, boolean findExisting) {
        // Binary search that relies on entries staying ordered by entryDate, newest first, and
        // matches on id. When the search does not hit, index stays -1 and only the insert
        // path below places the diary.
        int size = entries.size();
        int high = size - 1;
        int low = 0;
        int mid;
        int index = -1;

        // entries are kept sorted newest first
        while(low <= high) {
            mid = low + ((high - low) / 2);
            // A match on id ends the search. A diary with an equal entryDate and another id may
            // have the one searched for on either side, so the list is scanned for its id.
            if (entries.get(mid).id == diary.id) {
                index = mid;
                break;
            } else if (entries.get(mid).entryDate < diary.entryDate) {
                high = mid - 1;
            } else if (entries.get(mid).entryDate > diary.entryDate) {
                low = mid + 1;
            } else {
                for (int i = 0; i < size; i++) {
                    if (entries.get(i).id == diary.id) {
                        index = i;
                        break;
                    }
                }
                break;
            }
        }


        // entryDate and entryDateString are overwritten only for a diary already found in the list. The
        // database write happens only on the update path.
        if (index != -1) {
            diary.entryDate = timeStamp;
            diary.entryDateString = title;
            if (findExisting) {

                try {
                    DiaryDao.updateDiary(context, diary);
                } catch (Exception e) {
                }
            }

        }

        // A new diary goes in at the head, then the two loops below move it back into place. This
        // keeps newest-first order without a full sort.
        if (! findExisting) {
            entries.add(0, diary);
            index = 0;
        }

        int smallerIndex, higherIndex;


        smallerIndex = index - 1;
        boolean swap = true;
        // Moves the diary towards the front while the entry before it is older, swapping one step
        // at a time. Each swap keeps the rest of the list in order.
        while (swap) {

            if (smallerIndex < 0 || index < 0 || index >= entries.size()) {
                break;
            }
            Diary smaller = entries.get(smallerIndex);
            if (smaller.entryDate < diary.entryDate) {
                // move the entry in front of the older one
                entries.set(smallerIndex, diary);
                entries.set(index, smaller);
                index = smallerIndex;
                smallerIndex = smallerIndex - 1;
            } else {
                swap = false;
            }
        }

        // then move the entry back while the following entry is newer
        higherIndex = index + 1;
        swap = true;
        while (swap && (higherIndex < entries.size()) &&
                    index >= 0 && index < entries.size()) {
            Diary higher = entries.get(higherIndex);
            if (higher.entryDate > diary.entryDate) {
                entries.set(higherIndex, diary);
                entries.set(index, higher);
                index = higherIndex;
                higherIndex = higherIndex + 1;

            } else {
                swap = false;
            }
        }
    }

    public static DiaryLocation updateLocation(DiaryLocation location, Context context) {
        DiaryLocation record = DiaryDao.updateLocation(context, location);
        long diaryId = record.entryId;
        List<DiaryLocation> list = locations.get(diaryId);
        if (list != null) {
            list.set(0, record);
        } else {
            List<DiaryLocation> locationList = new ArrayList<>();
            locationList.add(record);
            locations.put(record.entryId, locationList);
        }
        locationQueue.offer(record);
        return record;
    }

    public static Alarm updateAlarm(Alarm alarm, Context context) {
        Alarm updatedAlarm = DiaryDao.updateEntry(context, alarm);
        List<Alarm> list = alarms.get(updatedAlarm.entryId);
        if (list != null) {
            list.set(0, updatedAlarm);

        } else {
            List<Alarm> alarmList = new ArrayList<Alarm>();
            alarmList.add(updatedAlarm);
            alarms.put(updatedAlarm.entryId, alarmList);
        }
        return updatedAlarm;
    }

    /**
     * Returns null until start has been called. Callers must handle that.
     */
    public static List<DiaryEntry> loadRecords(long diaryId) {
        return ready ? collectRecords(diaryId, false) : null;
    }

    /**
     * entries is newest first, so walking it backwards builds records oldest diary first. Audio is
     * excluded, and the whole list is swapped in at once under sortLock.
     */
    public static void rebuildRecords() {

        sortLock.lock();
        List<DiaryEntry> aggregatedRecords = new ArrayList<>();
        for (int i = entries.size()-1; i >= 0; i--) {
            Diary current = entries.get(i);
            // Child records are keyed by the diary's id.
            List<DiaryEntry> currentRecords = collectRecords(current.id, true);
            aggregatedRecords.addAll(currentRecords);

        }
        records = aggregatedRecords;
        sortLock.unlock();

    }

    /**
     * Three-way merge of the image, event and audio lists stored under this key, ordered by addedTime
     * ascending. Equal values prefer images, then events, then audio.
     */
    private static List<DiaryEntry> collectRecords(long diaryId, boolean excludeAudio) {

        List<DiaryEntry> fetchedRecords = new ArrayList<>();
        List<Image> imageRecords = images.get(diaryId);
        List<Event> vidRecords = events.get(diaryId);
        List<Audio> audRecords = audios.get(diaryId);

        // size counts exactly how many real records the merge emits. When excludeAudio is true
        // the audio records are not counted, so they are never added.
        int size =0;
        if (imageRecords != null) {
            size += imageRecords.size();
        }
        if (vidRecords != null) {
            size += vidRecords.size();
        }
        if (audRecords != null && ! excludeAudio) {
            size += audRecords.size();
        }

        if (imageRecords == null) {
            imageRecords = new ArrayList<>();
        }
        if (vidRecords == null) {
            vidRecords = new ArrayList<>();
        }
        // Excluded audio must not take part in the comparisons either, or an older audio would
        // hold back the images and videos after it.
        if (audRecords == null || excludeAudio) {
            audRecords = new ArrayList<>();
        }

        // Long.MAX_VALUE sentinels mark the end of each list during the merge
        Audio maxAudio = new Audio();
        maxAudio.setAddedTime(Long.MAX_VALUE);
        audRecords.add(maxAudio);
        audRecords.add(maxAudio);

        Event maxVideo = new Event();
        maxVideo.setAddedTime(Long.MAX_VALUE);
        vidRecords.add(maxVideo);
        vidRecords.add(maxVideo);

        Image maxImage = new Image();
        maxImage.setAddedTime(Long.MAX_VALUE);
        imageRecords.add(maxImage);
        imageRecords.add(maxImage);

        int imageIndex = 0;
        int vidIndex = 0;
        int audIndex = 0;
        int i = 0;

        while(i < size) {
            if (imageRecords.get(imageIndex).getAddedTime() != Long.MAX_VALUE && imageRecords.get(imageIndex).getAddedTime() <= vidRecords.get(vidIndex).getAddedTime() && imageRecords.get(imageIndex).getAddedTime() <= audRecords.get(audIndex).getAddedTime()) {
                fetchedRecords.add(imageRecords.get(imageIndex));
                imageIndex++;
            } else if (vidRecords.get(vidIndex).getAddedTime() != Long.MAX_VALUE && vidRecords.get(vidIndex).getAddedTime() <= imageRecords.get(imageIndex).getAddedTime() && vidRecords.get(vidIndex).getAddedTime() <= audRecords.get(audIndex).getAddedTime()) {
                fetchedRecords.add(vidRecords.get(vidIndex));
                vidIndex++;
            } else {
                if (! excludeAudio) {
                    fetchedRecords.add(audRecords.get(audIndex));
                    audIndex++;
                }
            }
            i++;
        }
        // Removes the two sentinels added above. If they were left in place, later merges and
        // deletes would see them as records.
        imageRecords.remove(imageRecords.size()-1);
        imageRecords.remove(imageRecords.size() - 1);

        vidRecords.remove(vidRecords.size() - 1);
        vidRecords.remove(vidRecords.size() - 1);

        audRecords.remove(audRecords.size() - 1);
        audRecords.remove(audRecords.size() - 1);
        return fetchedRecords;

    }

    public static void deleteEntry(Context context, Diary diary) {

        // The id is the key used for entriesById, for every child map and for the day list.
        long diaryId = diary.id;
        for (int i = 0; i < entries.size(); i++) {
            Diary current = entries.get(i);
            if (current.id == diaryId) {
                entries.remove(i);
                break;
            }
        }

        entriesById.remove(diaryId);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(diary.entryDate);
        String dateString = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH)
                + "-" + calendar.get(Calendar.DATE);
        List<Diary> list = entriesByDate.get(dateString);
        if (list != null) {
            for (int j = 0; j < list.size(); j++ ) {
                if (list.get(j).id == diary.id) {
                    list.remove(j);
                    break;
                }
            }
        }

        List<Alarm> alarmList = alarms.get(diaryId);
        if (alarmList != null) {
            for (Alarm alarm : alarmList) {
                // Rows are deleted from the database, but the cached child lists under this key
                // are left as they are.
                DiaryDao.deleteEntry(context.getApplicationContext(), alarm);
            }
        }

        List<Image> imageList = images.get(diaryId);
        if (imageList != null ) {
            for (Image image : imageList) {
                DiaryDao.deleteImage(context.getApplicationContext(), image);
            }
        }

        List<Event> eventList = events.get(diaryId);
        if (eventList != null) {
            for (Event event : eventList) {
                DiaryDao.deleteVideo(context.getApplicationContext(), event);
            }
        }

        List<Audio> audioList = audios.get(diaryId);
        if (audioList != null) {
            for (Audio audio : audioList) {
                DiaryDao.deleteAudio(context.getApplicationContext(), audio);
            }
        }

        List<DiaryLocation> locationList = locations.get(diaryId);
        if (locationList != null) {
            for (DiaryLocation location : locationList) {
                // Deleted locations are queued before their rows go, so consumers of deletedLocations
                // still get each location object.
                deletedLocations.offer(location);
                DiaryDao.deleteLocation(context.getApplicationContext(), location);
            }
        }

        // The diary row is deleted last, after all its child rows.
        DiaryDao.deleteDiary(context.getApplicationContext(), diary);
    }

    public static void deleteRecords(Context context, List<DiaryEntry> entries) {

        for (DiaryEntry entry : entries) {

            if (entry instanceof Image) {
                // Records are looked up by entry id and matched by id. Only the first match is
                // deleted, from both the database and the cached list.
                List<Image> imageList = images.get(entry.getEntryId());
                if (imageList != null) {
                    for (int i = 0; i < imageList.size(); i++) {
                        if (entry.getId() == imageList.get(i).getId()) {
                            DiaryDao.deleteImage(context, imageList.get(i));
                            imageList.remove(i);
                            break;
                        }
                    }
                }
            } else if (entry instanceof Event) {
                List<Event> eventList = events.get(entry.getEntryId());
                if (eventList != null) {
                    for (int i = 0; i < eventList.size(); i++) {
                        if (entry.getId() == eventList.get(i).getId()) {
                            DiaryDao.deleteVideo(context.getApplicationContext(), eventList.get(i));
                            eventList.remove(i);
                            break;
                        }
                    }
                }
            } else if (entry instanceof Audio) {
                List<Audio> audioList = audios.get(entry.getEntryId());
                if (audioList != null) {
                    for (int i = 0; i < audioList.size(); i++) {
                        if (entry.getId() == audioList.get(i).getId()) {
                            DiaryDao.deleteAudio(context.getApplicationContext(), audioList.get(i));
                            audioList.remove(i);
                            break;
                        }
                    }
                }
            }
        }
    }
    public interface ChangeListener{
        void onChanged();
        void onSelected();
    }
}
