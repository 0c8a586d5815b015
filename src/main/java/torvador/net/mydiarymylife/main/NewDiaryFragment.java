/*
 * Composes or edits one diary entry: it gathers text, a date and time, a location, and photo,
 * video and audio attachments, then writes them to DiaryCache in one save. Buttons start other
 * activities (camera, photo picker, video capture, audio recorder), and their results reach
 * onActivityResult, which sends a message to a background handler thread. That thread builds
 * Image, Event or Audio records, keeps them in pending maps keyed by added time, and posts the
 * strip update back through mainHandler. The save also runs on that thread: it finds or creates
 * the diary, writes text, pending media and location, then clears the maps. A second thread turns
 * location fixes into an address line.
 */
package torvador.net.mydiarymylife.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import torvador.net.mydiarymylife.R;
import torvador.net.mydiarymylife.audio.v1.AudioRecordingActivityV1;
import torvador.net.mydiarymylife.camera.GalleryAdapter;
import torvador.net.mydiarymylife.camera.video.VideoPlayerFragment;
import torvador.net.mydiarymylife.model.Alarm;
import torvador.net.mydiarymylife.model.Audio;
import torvador.net.mydiarymylife.model.Diary;
import torvador.net.mydiarymylife.model.DiaryLocation;
import torvador.net.mydiarymylife.model.Event;
import torvador.net.mydiarymylife.model.DiaryEntry;
import torvador.net.mydiarymylife.model.Image;
import torvador.net.mydiarymylife.navigation.ViewPagerActivity;
import torvador.net.mydiarymylife.store.DiaryCache;
import torvador.net.mydiarymylife.util.PhotoUtils;
import torvador.net.mydiarymylife.util.SettingsDialog;

/**
 * Receives taps and deletions from the media strip through GalleryAdapter.OnSelectionListener and
 * page-shown events from ViewPagerActivity; the DiaryCache.ChangeListener and onSelected callbacks
 * have empty bodies here.
 */
public class NewDiaryFragment extends Fragment implements GalleryAdapter.OnSelectionListener,
        DiaryCache.ChangeListener, ViewPagerActivity.PageShownListener {
    /**
     * Also used as the name of the handler thread created in onCreate and onStart.
     */
    public static final String TAG = NewDiaryFragment.class.getName();
    /**
     * Request codes for permission prompts and started activities; onRequestPermissionsResult and
     * onActivityResult switch on them, so each must stay distinct within its own switch.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 410;
    private static final int GALLERY_PERMISSION_REQUEST_CODE = 413;
    private static final int PHOTO_PICK_REQUEST_CODE = 411;
    private static final int AUDIO_RECORDING_REQUEST_CODE = 408;
    /**
     * SAVE_DIARY, VIDEO_TAKEN, IMPORTED_URI, IMAGE_CAPTURED and AUDIO_TAKEN are the message 'what'
     * values that the handler built in setupHandler switches on; SAVE_DIARY is package visible.
     */
    static final int SAVE_DIARY = 405;
    private static final int VIDEO_TAKEN = 407;
    private static final int IMPORTED_URI = 412;
    private static final int VIDEO_PERMISSION_REQUEST_CODE = 501;
    private static final int FINE_LOCATION_PERMISSION_REQUEST_CODE = 200;
    private static final int IMAGE_TAKEN = 300;
    private static final int IMAGE_CAPTURED = 400;
    private static final int VIDEO_CAPTURE = 500;
    private static final int AUDIO_TAKEN = 409;
    /**
     * Projection that asks only for the file path column; resolveFilePath uses it for its first
     * query.
     */
    private static final String[] dataColumns = {MediaStore.MediaColumns.DATA};
    /**
     * Set in onAttach; the static helpers resolveFilePath and getVideoPath and every DiaryCache
     * write in the save read it, so none of them can run before the first attach.
     */
    private static Context appContext;
    static Image emptyEntry = new Image();
    /**
     * Day-level format used by formatDate, so two times on the same day give the same string; the
     * save compares these strings to decide whether the diary's date changed.
     */
    static SimpleDateFormat dayFormat = new SimpleDateFormat("EEE dd MMM yyyy");
    /**
     * Holds the day chosen in the date dialog until the time dialog finishes; it is static, so it
     * is shared by every instance of this fragment.
     */
    static Calendar pickerCalendar = Calendar.getInstance();
    /**
     * Reused by formatDate instead of allocating a Date on each call; static and shared like
     * dayFormat.
     */
    static Date reusableDate = new Date();
    /**
     * Bound to handlerThread's looper; setupHandler rebuilds it whenever that thread is replaced,
     * and onDestroy sets it to null.
     */
    Handler handler;
    TextInputEditText diaryEditText;
    TextInputLayout diaryEditLayout;
    ImageView imageView;
    FrameLayout newDiaryContainer;
    /**
     * The diary the save writes into; found or created in the SAVE_DIARY branch and then kept, so
     * later saves reuse it.
     */
    Diary currentDiary;
    RecyclerView imageList;
    ImageButton cameraButton, audioButton, textButton, videoButton, saveButton;
    ImageButton pickPhotoButton;
    FrameLayout audioContainer;
    FrameLayout videoContainer;
    TextView locationText;
    ImageView refreshLocationButton;
    /**
     * -1 until a date is known, and formatDate returns an empty string while it stays -1. Month is
     * zero-based, as Calendar and both picker dialogs use it.
     */
    int dayOfMonth = -1, month, year;
    TextView dateText;
    Button audioRecordButton, audioStopButton;
    Button datePickButton;
    LinearLayout audioPage;
    /**
     * Time the fragment was created; a new diary starts on this date and time unless the pickers
     * change it.
     */
    long createdTime;
    /**
     * mediaPath is the file the camera writes into, chosen in launchCamera and read by
     * IMAGE_CAPTURED; videoPath holds the last path resolved from a video capture.
     */
    String mediaPath = null, videoPath = null;
    /**
     * Diary id from the CURRENT_DIARY_INDEX argument; null or -1 means a new diary.
     */
    Long diaryIndex = null;
    String formattedTime;
    /**
     * Audio file path returned by the recorder activity and read when AUDIO_TAKEN is handled.
     */
    private String outputPath = null;
    /**
     * editingExisting is set when the fragment opens with a diary id other than -1;
     * locationRefreshRequested is set by the refresh button. Both steer which location branch the
     * save takes, and the flag also lets a new, otherwise empty diary be saved.
     */
    private boolean editingExisting = false,
            locationRefreshRequested = false;
    NamedHandlerThread handlerThread;
    /**
     * Needed to convert 200 dp to pixels in the keyboard check; fetched again lazily if
     * onViewCreated could not get it.
     */
    DisplayMetrics displayMetrics = null;
    /**
     * Built in onCreate and shared by the settings check and the update request, so both describe
     * the same request.
     */
    private LocationRequest locationRequest;
    /**
     * True only when Play services reported SUCCESS; checkLocationPermission and onDestroy test it
     * before touching the fused location client.
     */
    private boolean playServicesAvailable;
    /**
     * Video URI from the capture result, read on the handler thread by VIDEO_TAKEN.
     */
    Uri pickedUri;
    /**
     * Gets fused location updates on the main looper; each non-null last location replaces
     * currentLocation and starts an address lookup.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location l = locationResult.getLastLocation();
            if (l != null) {
                updateLocation(l);
            }
        }
    };
    /**
     * Mirrors the text field's focus so onPageShown can bring the keyboard back.
     */
    private boolean wantsKeyboard;
    /**
     * Latest fix, from live updates or from the stored location when editing; the save writes its
     * latitude and longitude.
     */
    Location currentLocation;
    /**
     * Last address line found by getAddressFromLocation, written on the geocoder thread.
     */
    String addressLine;
    GeocoderHandlerThread geoThread;
    /**
     * Set when a time is picked or when the save moves the diary to another day; it makes the save
     * call DiaryCache.rebuildRecords.
     */
    boolean dirty = false;
    /**
     * Filled on the handler thread, ahead of a later save message, and emptied there by the save;
     * a deletion in the media strip removes from them on the main thread.
     */
    Map<Long, Image> pendingPhotos = new ConcurrentHashMap<>();
    /**
     * Audio and video counterparts of pendingPhotos, keyed the same way by added time.
     */
    Map<Long, Audio> pendingAudios = new ConcurrentHashMap<>();
    Map<Long, Event> pendingVideos = new ConcurrentHashMap<>();
    /**
     * Bound to the looper of the thread that constructs the fragment; the worker threads post
     * every strip change through it.
     */
    Handler mainHandler = new Handler();
    String lastText = "";
    /**
     * Items shown in the media strip; each strip helper points mediaAdapter.items back at this
     * list, and onItemsDeleted replaces it with the adapter's list.
     */
    List<DiaryEntry> mediaItems = new ArrayList<>();
    GalleryAdapter mediaAdapter;
    ArrayList<Audio> audioItems = new ArrayList<>();
    ArrayList<Event> videoItems = new ArrayList<>();
    TextView showText;
    /**
     * Full date-time format, used for formattedTime and for the text stored with a diary's date.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy MMM dd HH:mm:ss");
    /**
     * Date and time the diary is saved with: set from the existing diary or createdTime in
     * onViewCreated, then changed by the pickers.
     */
    Calendar diaryCalendar = Calendar.getInstance();
    /**
     * Chains the date dialog into a time dialog. The chosen day goes into the fields and
     * pickerCalendar, and diaryCalendar changes only if a time is also set; cancelling the time
     * dialog leaves the diary date as it was. Example: picking a day and then 14:05 sets
     * diaryCalendar to that day at 14:05 and shows that day in dateText.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month,
                              int dayOfMonth) {
            try {
                NewDiaryFragment.this.dayOfMonth = dayOfMonth;
                NewDiaryFragment.this.month = month;
                NewDiaryFragment.this.year = year;
                // Only year, month and day are set here; the hour and minute in pickerCalendar are
                // not used later, since onTimeSet copies only the date fields.
                pickerCalendar.set(NewDiaryFragment.this.year,
                        NewDiaryFragment.this.month,
                        NewDiaryFragment.this.dayOfMonth);
                // The time dialog opens on diaryCalendar's current hour and minute and uses a
                // 12-hour view, as the last argument is false.
                TimePickerDialog timePickerDialog = new TimePickerDialog(
                        NewDiaryFragment.this.getContext(),
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view,
                                                  int hourOfDay, int minute) {
                                // The date is copied first and then hour and minute; seconds and
                                // milliseconds keep whatever diaryCalendar held before.
                                NewDiaryFragment.this.diaryCalendar.set(
                                        pickerCalendar.get(Calendar.YEAR),
                                        pickerCalendar.get(Calendar.MONTH),
                                        pickerCalendar.get(Calendar.DAY_OF_MONTH));
                                NewDiaryFragment.this.diaryCalendar
                                        .set(Calendar.HOUR_OF_DAY, hourOfDay);
                                NewDiaryFragment.this.diaryCalendar.set(
                                        Calendar.MINUTE, minute);
                                // formatDate shows only the day, so a new time on the same day
                                // leaves the label unchanged.
                                NewDiaryFragment.this.dateText.setText(formatDate(diaryCalendar
                                        .getTimeInMillis()));
                                dirty = true;
                            }
                        },
                        NewDiaryFragment.this.diaryCalendar
                                .get(Calendar.HOUR_OF_DAY),
                        NewDiaryFragment.this.diaryCalendar.get(Calendar.MINUTE),
                        false);

                timePickerDialog.show();

            } catch (Exception e) {
                // ignored
            }
        }
    };

    /**
     * Thread whose looper runs the handler from setupHandler: media records, imports and the save
     * all run here.
     */
    final static class NamedHandlerThread extends HandlerThread {
        public NamedHandlerThread(String s) {
            super(s);
        }
    }

    /**
     * Thread for Geocoder lookups, so address resolution runs apart from media and save messages.
     */
    final static class GeocoderHandlerThread extends HandlerThread {
        public GeocoderHandlerThread() {
            super("GeoCoderThread");
        }
    }

    /**
     * Fragments need a public no-argument constructor so the framework can create them again.
     */
    public NewDiaryFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The application context is kept because the static helpers and the save run on a worker
        // thread, possibly after the activity has finished.
        appContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken once here, so a new diary defaults to when the screen was created, not when it is
        // saved.
        createdTime = System.currentTimeMillis();
        formattedTime = timeFormat.format(new Date(createdTime));
        // The thread has to be started before setupHandler, because the handler takes its looper.
        handlerThread = new NamedHandlerThread(TAG);
        handlerThread.start();
        setupHandler();
        // Setup Google Play Services
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(getActivity());
        // Any status other than SUCCESS leaves playServicesAvailable false, which stops
        // checkLocationPermission before any location work.
        if (status != ConnectionResult.SUCCESS) {
            googleApiAvailability.isUserResolvableError(status);
        } else {
            // Google Play services are available
            playServicesAvailable = true;
        }
        // An interval of 1 ms with high accuracy asks the provider for fixes as often as it can
        // give them.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Started here so updateLocation can post to its looper as soon as the first fix arrives.
        geoThread = new GeocoderHandlerThread();
        geoThread.start();
    }

    /**
     * Builds the handler on the current handlerThread's looper. Messages carry results from
     * onActivityResult and the save request; the work runs off the main thread and every strip
     * change is posted back through mainHandler. It must be called again whenever handlerThread is
     * replaced, as onStart does.
     */
    private void setupHandler() {
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case IMAGE_CAPTURED:
                        // mediaPath is the camera's output file chosen in launchCamera; a record
                        // is made only when it is set.
                        if (mediaPath != null) {
                            final Image p = new Image();
                            p.imagePath = mediaPath;
                            p.setAddedTime(System.currentTimeMillis());
                            // The added time is both the record's time and its key, the same key
                            // onItemsDeleted uses to drop it before a save.
                            pendingPhotos.put(p.getAddedTime(), p);
                            mainHandler.post(() -> addPhotoEntry(p));
                        }
                        break;
                    case VIDEO_TAKEN:
                        if (pickedUri != null) {
                            // getVideoPath looks the capture URI up in the video media store; if
                            // no row matches, the record keeps an empty path.
                            videoPath = getVideoPath(pickedUri);
                            final Event event = new Event();
                            event.videoPath = videoPath;
                            event.setAddedTime(System.currentTimeMillis());
                            pendingVideos.put(event.getAddedTime(), event);
                            mainHandler.post(() -> addVideoEntry(event));
                        }
                        break;
                    case AUDIO_TAKEN:
                        if (outputPath != null) {
                            final Audio a = new Audio();
                            a.setAddedTime(System.currentTimeMillis());
                            a.path = outputPath;
                            // Pending audio, video and photos are keyed by their added time.
                            pendingAudios.put(a.getAddedTime(), a);
                            mainHandler.post(() -> addAudioEntry(a));
                        }
                        break;
                    // Runs on the worker thread and reads the edit text, the pending maps and
                    // currentLocation directly.
                    case SAVE_DIARY:
                        try {
                            // Bundle.getLong returns 0 when the key is absent, so diaryIndex is
                            // only null here if no arguments were given.
                            if (getArguments() != null) {
                                diaryIndex = getArguments().getLong(
                                        "CURRENT_DIARY_INDEX");
                            }
                        } catch (Exception e) {
                            // ignored
                        }

                        // If there isn't an index, this must be completely
                        // empty, with nothing pending, so nothing to do anyway.
                        if (diaryIndex == null || diaryIndex == -1L) {
                            // SAVE_DIARY exits early only for a new diary with no text, no
                            // pending photos, audio or video, and no location refresh requested.
                            // Any one of these is enough to create and save a diary.
                            if (diaryEditText.getText().toString().length() == 0) {
                                if (pendingPhotos.size() == 0
                                        && pendingAudios.size() == 0
                                        && pendingVideos.size() == 0
                                        && !locationRefreshRequested) {
                                    break;
                                }
                            }
                        }
                        try {
                            if (getArguments() != null) {
                                diaryIndex = getArguments().getLong(
                                        "CURRENT_DIARY_INDEX");
                            }
                        } catch (Exception e) {
                            // ignored
                        }
                        // -1 means no existing text or location record; they are looked up below
                        // only for an existing diary.
                        long textId = -1;
                        long locationId = -1;

                        // Are we in edit mode?
                        if (currentDiary == null && diaryIndex == -1L) {
                            // The new diary takes diaryCalendar's time and its timeFormat text;
                            // addEntry's return value is kept, and its id links the records
                            // written below.
                            currentDiary = new Diary(diaryCalendar
                                    .getTimeInMillis(), timeFormat
                                    .format(new Date(diaryCalendar.getTimeInMillis())));
                            currentDiary = DiaryCache.addEntry(currentDiary,
                                    appContext);
                        } else if (diaryIndex != -1L) {
                            // Handle the date here
                            currentDiary = DiaryCache.getEntriesById().get(diaryIndex);
                            // Is the day the same?
                            if (!formatDate(currentDiary.entryDate).equals(
                                    formatDate(diaryCalendar.getTimeInMillis()))) {
                                // It's different, so we need to update this.
                                try {
                                    DiaryCache.updateEntry(currentDiary, diaryCalendar
                                                    .getTimeInMillis(),
                                            timeFormat.format(new Date(diaryCalendar.getTimeInMillis())), appContext);
                                    dirty = true;
                                } catch (Exception e) {
                                    // ignored
                                }
                            }
                            try {
                                // Only the diary's first text record is used; a missing or empty
                                // list makes get(0) throw, which leaves textId at -1 so a new
                                // record is added.
                                if (DiaryCache.getAlarms().get(diaryIndex) != null) {
                                    textId = DiaryCache.getAlarms()
                                            .get(diaryIndex).get(0).id;
                                }

                            } catch (Exception e) {
                                textId = -1;
                            }

                            try {
                                // Same rule for location: the first record's id, or -1 when there
                                // is none.
                                if (DiaryCache.getLocations().get(diaryIndex) != null) {
                                    locationId = DiaryCache.getLocations().get(diaryIndex).get(0).id;
                                }

                            } catch (Exception e) {
                                locationId = -1;
                            }
                        }

                        // currentDiary is null here when the cache holds no diary for the index,
                        // and then nothing is written.
                        if (currentDiary != null) {
                            final long diaryId = currentDiary.id;

                            // Non-empty text updates the existing text record or adds one when
                            // textId is -1.
                            if (diaryEditText.getText().toString().length() > 0) {
                                if (textId != -1) {
                                    DiaryCache.updateAlarm(new Alarm(
                                            textId, currentDiary.id, diaryEditText
                                            .getText().toString()), appContext);

                                } else {
                                    DiaryCache.addAlarm(new Alarm(
                                            currentDiary.id, diaryEditText
                                            .getText().toString()), appContext);
                                }
                            } else {
                                if (diaryEditText.getText().toString().length() == 0) {
                                    // An existing diary keeps its (now empty) text record
                                    if (diaryIndex != null
                                            && diaryIndex != -1L) {
                                        if (textId != -1) {
                                            DiaryCache.updateAlarm(new Alarm(
                                                    textId, currentDiary.id, diaryEditText
                                                    .getText().toString()), appContext);
                                        } else {
                                            DiaryCache.addAlarm(new Alarm(
                                                            currentDiary.id,
                                                            diaryEditText
                                                                    .getText()
                                                                    .toString()),
                                                    appContext);
                                        }
                                    }
                                }
                            }
                            // Pending records get the diary id only now, at save time, and each
                            // one is added to the cache.
                            for (final Audio audio : pendingAudios.values()) {
                                audio.setEntryId(diaryId);
                                DiaryCache.addAudio(audio, appContext);
                            }
                            for (final Event video : pendingVideos.values()) {
                                video.setEntryId(diaryId);
                                DiaryCache.addEvent(video, appContext);
                            }
                            for (final Image photo : pendingPhotos.values()) {
                                photo.setEntryId(diaryId);
                                DiaryCache.addImage(photo, appContext);
                            }
                            try {
                                // The existing location record is updated only when editing, a
                                // refresh was asked for, a fix exists and a record was found.
                                // Otherwise a current fix is added as a new record when the
                                // diary has none yet.
                                if (editingExisting
                                        && locationRefreshRequested
                                        && currentLocation != null
                                        && locationId != -1) {
                                    DiaryLocation d = new DiaryLocation();
                                    d.id = locationId;
                                    d.entryId = diaryId;
                                    d.longitude = currentLocation.getLongitude();
                                    d.latitude = currentLocation.getLatitude();
                                    DiaryCache.updateLocation(d, appContext);
                                } else if (currentLocation != null && locationId == -1) {
                                    DiaryLocation d = new DiaryLocation();
                                    d.entryId = diaryId;
                                    d.longitude = currentLocation.getLongitude();
                                    d.latitude = currentLocation.getLatitude();
                                    DiaryCache.addLocation(d, appContext);
                                }
                            } catch (Exception e) {
                                // ignored
                            }

                            // Clearing after the writes keeps a later save from adding the same
                            // records twice.
                            pendingAudios.clear();
                            pendingVideos.clear();
                            pendingPhotos.clear();

                            // DiaryCache.start is posted to the main thread both before and after
                            // the optional rebuild.
                            mainHandler.post(DiaryCache::start);

                            if (dirty) {
                                try {
                                    DiaryCache.rebuildRecords();

                                } catch (Exception e) {
                                    // ignored
                                }
                            }
                            mainHandler.post(DiaryCache::start);
                        }
                        break;
                    // One picked image arrives as a Uri and several arrive as ClipData, matching
                    // how onActivityResult sends them.
                    case IMPORTED_URI:
                        if (msg.obj instanceof Uri) {
                            Uri uri = (Uri) msg.obj;
                            // importUri posts its add to mainHandler before refreshMedia is
                            // posted, and messages on one looper run in order, so the redraw sees
                            // the new item.
                            importUri(uri);
                            mainHandler.post(() -> refreshMedia());
                        } else if (msg.obj instanceof ClipData) {
                            ClipData clipData = (ClipData) msg.obj;
                            List<Uri> uris = new ArrayList<>(clipData.getItemCount());
                            // Shows a copy of the current strip plus one loading placeholder per
                            // picked item while the imports run; one placeholder object fills
                            // every slot. Example: two items in the strip and three picked give
                            // five cells, the last three showing the loading image.
                            List<DiaryEntry> items = new ArrayList<>(mediaItems.size());
                            items.addAll(mediaItems);
                            // Placeholder shown while the picked images are imported
                            Image item = new Image();
                            item.loading = true;
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                items.add(item);
                            }
                            mainHandler.post(() -> showItems(items));
                            // Each import posts its own add to mediaItems; an error stops the
                            // remaining imports, but the refresh below still runs.
                            try {
                                for (int i = 0; i < clipData.getItemCount(); i++) {
                                    ClipData.Item cpi = clipData.getItemAt(i);
                                    Uri u = cpi.getUri();
                                    importUri(u);
                                }
                            } catch (Exception e) {
                                // ignored
                            }
                            // Posted after every import's add, so it switches the adapter back to
                            // mediaItems once those items are in it.
                            mainHandler.post(() -> refreshAndClear(items));
                        }
                        break;
                }
            }

            // These helpers run on the main thread through mainHandler; each points the adapter at
            // a list and redraws the whole strip.
            private void refreshMedia() {
                mediaAdapter.items = mediaItems;
                mediaAdapter.notifyDataSetChanged();
            }

            private void showItems(List<DiaryEntry> items) {
                mediaAdapter.items = items;
                mediaAdapter.notifyDataSetChanged();
            }

            // The temporary list is emptied only after the adapter has moved off it, which removes
            // the placeholders.
            private void refreshAndClear(List<DiaryEntry> items) {
                mediaAdapter.items = mediaItems;
                mediaAdapter.notifyDataSetChanged();
                items.clear();
            }

            private void addAudioEntry(final Audio a) {
                mediaItems.add(a);//gallery
                mediaAdapter.items = mediaItems;
                mediaAdapter.notifyDataSetChanged();
            }

            private void addVideoEntry(final Event event) {
                mediaItems.add(event);
                mediaAdapter.items = mediaItems;
                mediaAdapter.notifyDataSetChanged();
            }

            private void addPhotoEntry(final Image p) {
                mediaItems.add(p);
                mediaAdapter.items = mediaItems;
                mediaAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Adds an imported photo to the strip list without a redraw; the refresh posted after the
     * imports redraws it.
     */
    private void addPendingPhoto(Image p) {
        mediaItems.add(p);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_diary, container, false);
    }

    /**
     * Finds the views and wires their listeners, then fills the date, text, location and media
     * strip from an existing diary or sets up a new one. Location is asked for only for a new
     * diary.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        try {
            // May fail if the fragment is not attached yet; updateKeyboardVisibility fetches the
            // metrics again later.
            displayMetrics = getActivity().getResources().getDisplayMetrics();
        } catch (Exception dm) {
            // do nothing for now.
        }
        newDiaryContainer = v.findViewById(R.id.new_diary_container);
        // Initialize member variables
        imageList = v.findViewById(R.id.new_diary_images);
        dateText = v.findViewById(R.id.diary_date_textview);
        datePickButton = v.findViewById(R.id.date_pick);
        datePickButton.setOnClickListener(this::onDatePickClick);
        dateText.setOnClickListener(this::onDateLabelClick);
        diaryEditText = v.findViewById(R.id.new_diary_editText);
        diaryEditLayout = v.findViewById(R.id.new_diary_editText_layout);
        imageView = v.findViewById(R.id.new_diary_image_view);
        cameraButton = v.findViewById(R.id.new_diary_button_camera);
        audioButton = v.findViewById(R.id.new_diary_button_audio);
        textButton = v.findViewById(R.id.new_diary_button_text);
        videoButton = v.findViewById(R.id.new_diary_button_video);
        saveButton = v.findViewById(R.id.new_diary_button_save);
        audioPage = v.findViewById(R.id.new_diary_audio_page);
        audioRecordButton = v.findViewById(R.id.new_diary_audio_record);
        audioStopButton = v.findViewById(R.id.new_diary_audio_stop);
        audioContainer = v.findViewById(R.id.new_diary_audio_fragment_container);
        videoContainer = v.findViewById(R.id.new_diary_video_fragment_container);
        showText = v.findViewById(R.id.new_diary_show_text);
        locationText = v.findViewById(R.id.new_diary_location_textview);
        refreshLocationButton = v.findViewById(R.id.new_diary_refresh_location);
        pickPhotoButton = v.findViewById(R.id.new_diary_pick_photo);
        pickPhotoButton.setOnClickListener(this::onPickPhotoClick);
        refreshLocationButton.setOnClickListener(this::onRefreshLocationClick);
        videoButton.setOnClickListener(this::onVideoClick);
        audioButton.setOnClickListener(this::onAudioClick);
        textButton.setOnClickListener(this::onTextClick);
        saveButton.setOnClickListener(this::onSaveClick);
        cameraButton.setOnClickListener(this::onCameraClick);
        diaryEditText.setOnFocusChangeListener(this::onEditFocusChange);
        diaryEditText.setFocusable(true);
        ViewTreeObserver obs = v.getViewTreeObserver();
        // Runs on every layout pass, so the strip hides whenever the soft keyboard takes up screen
        // height.
        obs.addOnGlobalLayoutListener(() -> updateKeyboardVisibility(v));
        // Check if we are updating an existing diary
        if (getArguments() != null) {
            diaryIndex = getArguments().getLong(
                    "CURRENT_DIARY_INDEX");
            // -1 means a new diary; any other value is the id of the diary to edit.
            if (diaryIndex != -1) {
                editingExisting = true;
                // Existing media come from DiaryCache; a new empty list is used when it returns
                // null.
                mediaItems = DiaryCache.loadRecords(diaryIndex);
                if (mediaItems == null) {
                    mediaItems = new ArrayList<>();
                }
                mediaAdapter = new GalleryAdapter(this, mediaItems, getActivity(), this, true, false, diaryIndex);
                Alarm existing = null;
                // Only the first text record is shown, the same one the save updates.
                if (DiaryCache.getAlarms().get(diaryIndex) != null) {
                    existing = DiaryCache.getAlarms().get(diaryIndex).get(0);
                }

                try {
                    Diary d = DiaryCache.getEntriesById().get(diaryIndex);
                    if (d != null) {
                        // The stored date sets diaryCalendar and the picker fields, so both
                        // dialogs open on the diary's own date and time.
                        long ms = d.entryDate;
                        diaryCalendar.setTimeInMillis(ms);
                        dayOfMonth = diaryCalendar.get(Calendar.DAY_OF_MONTH);
                        month = diaryCalendar.get(Calendar.MONTH);
                        year = diaryCalendar.get(Calendar.YEAR);
                        dateText.setText(formatDate(ms));
                    }
                } catch (Exception e) {
                }
                if (existing != null) {
                    diaryEditText.setText(existing.entryText);
                }
                // Get the location, if applicable, and populate that as
                // well.
                List<DiaryLocation> locations = DiaryCache.getLocations().get(diaryIndex);
                if (locations != null) {
                    if (locations.size() > 0) {
                        Location l = new Location("");
                        l.setLongitude(locations.get(0).longitude);
                        l.setLatitude(locations.get(0).latitude);
                        updateLocation(l);
                    }
                }
            } else {
                try {
                    // A new diary starts at createdTime, and the picker fields are filled so the
                    // date dialog opens on that day.
                    diaryCalendar.setTimeInMillis(createdTime);
                    dayOfMonth = diaryCalendar.get(Calendar.DAY_OF_MONTH);
                    month = diaryCalendar.get(Calendar.MONTH);
                    year = diaryCalendar.get(Calendar.YEAR);
                    dateText.setText(formatDate(createdTime));
                } catch (Exception e) {
                }
                mediaAdapter = new GalleryAdapter(this, mediaItems, getActivity(), this, false, true, 0);
            }
        }
        imageList.setAdapter(mediaAdapter);
        imageList.setHasFixedSize(true);

        // layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        imageList.setLayoutManager(layoutManager);
        // An existing diary keeps its stored location until refresh is pressed, so only a new
        // diary asks for location here.
        if (!editingExisting) {
            checkLocationPermission();
        }
    }

    private void onDateLabelClick(View view) {
    }

    /**
     * Opens on the current year, month and day fields; the month is zero-based, as the dialog
     * expects.
     */
    private void onDatePickClick(View view) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getContext(), dateSetListener, year, month, dayOfMonth);
        datePickerDialog.show();
    }

    /**
     * If the system would show a rationale for either storage permission, the settings dialog
     * opens and nothing else happens. Otherwise, on M and later with read or write missing, both
     * are requested; when both are granted, or below M, the picker opens with multiple selection
     * allowed and its result returns under PHOTO_PICK_REQUEST_CODE.
     */
    private void onPickPhotoClick(View view) {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE);

        int writePermissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            SettingsDialog.show(getContext());
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (permissionCheck != PackageManager.PERMISSION_GRANTED
                || writePermissionCheck != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    GALLERY_PERMISSION_REQUEST_CODE);
        } else {
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, PHOTO_PICK_REQUEST_CODE);
        }
    }

    /**
     * Marks the refresh so the save may overwrite the stored location, then runs the permission
     * and settings checks again.
     */
    private void onRefreshLocationClick(View view) {
        locationRefreshRequested = true;
        checkLocationPermission();
    }

    /**
     * Follows the same permission steps as the photo picker, but a grant starts video capture,
     * whose result comes back as VIDEO_CAPTURE.
     */
    private void onVideoClick(View view) {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE);

        int writePermissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            SettingsDialog.show(getActivity());
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (permissionCheck != PackageManager.PERMISSION_GRANTED
                || writePermissionCheck != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    VIDEO_PERMISSION_REQUEST_CODE);
        } else {
            final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            startActivityForResult(intent, VIDEO_CAPTURE);
        }
    }

    /**
     * The recorder reports its file path in the outputpath extra, read in onActivityResult.
     */
    private void onAudioClick(View view) {
        Intent audioIntent = new Intent(getActivity(), AudioRecordingActivityV1.class);
        startActivityForResult(audioIntent, AUDIO_RECORDING_REQUEST_CODE);
    }

    /**
     * Shows the text editor and hides the image, audio and video panes.
     */
    private void onTextClick(View view) {
        imageView.setVisibility(View.GONE);
        diaryEditText.setVisibility(View.VISIBLE);
        diaryEditLayout.setVisibility(View.VISIBLE);
        audioPage.setVisibility(View.GONE);
        audioContainer.setVisibility(View.GONE);
        videoContainer.setVisibility(View.GONE);
    }

    private void onSaveClick(View view) {
        // The save runs on the handler thread while the activity finishes,
        // so it reads the edit text, pending maps and location without waiting for the UI.
        handler.sendEmptyMessage(SAVE_DIARY);
        getActivity().finish();
    }

    /**
     * Runs only when some activity can take the picture. A rationale for either storage permission
     * shows the settings dialog; only the write permission decides whether to ask, though both are
     * requested.
     */
    private void onCameraClick(View view) {
        Intent takePictureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Show the failure dialog
                SettingsDialog.show(getActivity());
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && (permissionCheck != PackageManager.PERMISSION_GRANTED)) {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        CAMERA_PERMISSION_REQUEST_CODE);
            } else {
                launchCamera(takePictureIntent);
            }
        }
    }

    /**
     * Remembered so onPageShown can restore the keyboard.
     */
    private void onEditFocusChange(View v, boolean hasFocus) {
        wantsKeyboard = hasFocus;
    }

    /**
     * Treats a gap of more than 200 dp between the root view's height and this view's height as
     * the keyboard being shown. Example: at density 3, 200 dp is 600 px, so a 700 px gap hides the
     * strip and a 100 px gap shows it again.
     */
    private void updateKeyboardVisibility(View activityRootView) {
        try {
            int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
            if (displayMetrics == null) {
                try {
                    displayMetrics = getActivity().getResources()
                            .getDisplayMetrics();
                } catch (Exception dme) {
                    // ignore for now
                }
            }

            if (heightDiff > TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 200, displayMetrics)) {
                // easiest way to check if the keyboard is visible or not
                // Hide the controls
                imageList.setVisibility(View.GONE);
            } else {
                imageList.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Do nothing for now
        }
    }

    /**
     * Returns only the day in dayFormat, or an empty string while dayOfMonth is -1; it shares the
     * static reusableDate and dayFormat with every caller.
     */
    private String formatDate(long ms) {
        String retVal = "";
        if (dayOfMonth != -1) {
            reusableDate.setTime(ms);
            retVal = dayFormat.format(reusableDate);
        }
        return retVal;
    }

    /**
     * Creates the output file first and keeps its path in mediaPath, since the camera result
     * brings no path back; if the file cannot be made, the camera is not started.
     */
    private void launchCamera(Intent takePictureIntent) {
        // Create the File where the photo should go
        File photoFile = null;
        try {
            photoFile = PhotoUtils.createImageFile();
        } catch (IOException ex) {
            // Error occurred while creating the File
        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            mediaPath = photoFile.getAbsolutePath();
            // The file is shared through the app's FileProvider, so the camera gets a content URI
            // instead of a file path.
            Uri photoURI = FileProvider.getUriForFile(
                    getActivity(), "torvador.net.mydiarymylife.provider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // On Lollipop and earlier the URI grant is attached through ClipData and grant flags
            // so the camera app may write to it.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                takePictureIntent.setClipData(ClipData.newRawUri("",
                        photoURI));
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivityForResult(takePictureIntent, IMAGE_TAKEN);
        }
    }

    /**
     * Does nothing without Play services. With fine location granted it checks device settings; if
     * a rationale should be shown it opens the settings dialog; otherwise, on M and later, it asks
     * for fine and coarse location and continues in onRequestPermissionsResult.
     */
    private void checkLocationPermission() {
        if (!playServicesAvailable)
            return;
        int hasLocationPermission = ContextCompat.checkSelfPermission(
                getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        // If we have the permission, our life is easy.
        if (hasLocationPermission == PackageManager.PERMISSION_GRANTED) {
            checkLocationSettings();
        } else {
            // If the permission has been denied before, tell the user to go
            // to settings.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                SettingsDialog.show(getActivity());
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Otherwise, request the permission.
                    requestPermissions(
                            new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            FINE_LOCATION_PERMISSION_REQUEST_CODE);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The worker threads are stopped and set to null so that onStart can tell it must create new
     * ones. Location updates, asked for only with Play services, end here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (playServicesAvailable) {
            LocationServices.getFusedLocationProviderClient(getActivity())
                    .removeLocationUpdates(locationCallback);
        }
        // quitSafely lets messages already due run before the loopers end, so a SAVE_DIARY sent
        // just before destruction is still handled; the fields are then set to null for onStart.
        geoThread.quitSafely();
        handlerThread.quitSafely();
        geoThread = null;
        handler = null;
        handlerThread = null;
    }

    /**
     * Recreates either worker thread if it is missing or no longer alive, and rebuilds the handler
     * for the new looper. On the first start both threads from onCreate are alive, so nothing is
     * replaced.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (geoThread == null || !geoThread.isAlive()) {
            geoThread = new GeocoderHandlerThread();
            geoThread.start();
        }
        if (handlerThread == null || !handlerThread.isAlive()) {
            handlerThread = new NamedHandlerThread(TAG);
            handlerThread.start();
            setupHandler();
        }
    }

    /**
     * Stores the fix at once and, when a geocoder is present, resolves its address on geoThread;
     * the text changes later on the main thread.
     */
    public final void updateLocation(Location l) {
        currentLocation = l;
        if (Geocoder.isPresent()) {
            try {
                // Resolve the address on the geocoder thread; the result is
                // shown on the main thread.
                new Handler(geoThread.getLooper()).post(() -> resolveAddressAsync(l));
            } catch (Exception e) {

            }
        }
    }

    /**
     * Runs on geoThread and hands the result to the main looper; an empty string clears the
     * location text when no address is found.
     */
    private void resolveAddressAsync(Location l) {
        final String address = getAddressFromLocation(
                l, new WeakReference<>(getActivity()));
        new Handler(Looper.getMainLooper()).post(() -> showLocationText(address));
    }

    /**
     * Exceptions are swallowed so a late result does not throw if the text view can no longer be
     * updated.
     */
    private void showLocationText(String address) {
        try {
            locationText.setText(address);
        } catch (Exception e) {

        }
    }

    /**
     * Asks for up to 10 results in English and uses only the first address line of the first
     * result, also keeping it in addressLine. Returns an empty string when the activity is gone,
     * nothing matches or the lookup throws IOException.
     */
    private String getAddressFromLocation(Location l,
                                          WeakReference<Activity> activity) {
        if (activity.get() != null) {
            final Geocoder geocoder = new Geocoder(activity.get(), Locale.ENGLISH);
            try {
                List<Address> addressList = geocoder.getFromLocation(
                        l.getLatitude(), l.getLongitude(), 10);
                if (addressList != null && addressList.size() > 0) {
                    addressLine = addressList.get(0).getAddressLine(0);
                    return addressLine;
                }
            } catch (IOException e) {
                // ignored
            }
        }
        return "";
    }

    /**
     * Updates go to locationCallback on the main looper until onDestroy removes them. This is
     * reached only through checkLocationSettings, which runs only after fine location is granted.
     */
    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        LocationServices.getFusedLocationProviderClient(getActivity())
                .requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    /**
     * Asks the settings client whether the device meets locationRequest; success starts updates
     * and failure goes to onLocationSettingsFailure. The listeners are tied to the activity, so
     * they are dropped when it stops.
     */
    private void checkLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(getActivity());
        Task<LocationSettingsResponse> task = client
                .checkLocationSettings(builder.build());
        task.addOnSuccessListener(getActivity(), this::onLocationSettingsSuccess);
        task.addOnFailureListener(getActivity(), this::onLocationSettingsFailure);
    }

    private void onLocationSettingsSuccess(LocationSettingsResponse locationSettingsResponse) {
        // All location settings are satisfied. The client can initialize
        // location requests here.
        requestLocationUpdates();
    }

    /**
     * The failure is cast to ApiException to read its status code. RESOLUTION_REQUIRED starts the
     * system dialog for the activity; status codes other than the two handled here end the
     * location flow.
     */
    private void onLocationSettingsFailure(Exception e) {
        switch (((ApiException) e).getStatusCode()) {
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                try {
                    ((ResolvableApiException) e).startResolutionForResult(getActivity(), 120);
                } catch (Exception sendEx) {
                    // Ignore the error.
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                // Location settings are not satisfied and can't be fixed
                // with a dialog, so request updates anyway.
                requestLocationUpdates();
                break;
        }
    }

    /**
     * Shows the tapped strip item in the main pane: images through Glide into imageView, with a
     * loading drawable for placeholders, and video or audio in a VideoPlayerFragment placed in the
     * video container. A position outside the list simply returns.
     */
    @Override
    public final void onItemClick(int pos) {
        DiaryEntry e = null;
        try {
            e = mediaItems.get(pos);
        } catch (Exception f) {
            return;
        }
        if (e instanceof Image) {
            Image p = (Image) e;
            if (p.loading) {
                Glide.with(getContext()).load(R.drawable.loading).apply(RequestOptions.centerCropTransform()).into(imageView);
            } else {
                // Use Glide to show the full bitmap of this image
                Glide.with(getContext()).load(p.imagePath)
                        .apply(RequestOptions.centerCropTransform())
                        .into(imageView);
            }
            imageView.setVisibility(View.VISIBLE);
            diaryEditText.setVisibility(View.GONE);
            diaryEditLayout.setVisibility(View.GONE);
            audioPage.setVisibility(View.GONE);
            audioContainer.setVisibility(View.GONE);
            videoContainer.setVisibility(View.GONE);
        } else if (e instanceof Event) {
            Event video = (Event) e;
            imageView.setVisibility(View.GONE);
            diaryEditText.setVisibility(View.GONE);
            diaryEditLayout.setVisibility(View.GONE);
            audioPage.setVisibility(View.GONE);
            audioContainer.setVisibility(View.GONE);
            videoContainer.setVisibility(View.VISIBLE);
            VideoPlayerFragment frag = new VideoPlayerFragment();
            Bundle sendBundle = new Bundle();
            sendBundle.putString("path",
                    video.videoPath);
            frag.setArguments(sendBundle);
            // replace swaps out any player already shown, so only one plays in the container.
            getChildFragmentManager().beginTransaction().replace(R.id.new_diary_video_fragment_container, frag)
                    .commit();

        } else if (e instanceof Audio) {
            // Audio is played through the same player fragment and container as video.
            Audio a = (Audio) e;
            imageView.setVisibility(View.GONE);
            diaryEditText.setVisibility(View.GONE);
            diaryEditLayout.setVisibility(View.GONE);
            audioPage.setVisibility(View.GONE);
            audioContainer.setVisibility(View.GONE);
            videoContainer.setVisibility(View.VISIBLE);
            VideoPlayerFragment frag = new VideoPlayerFragment();
            Bundle sendBundle = new Bundle();
            sendBundle.putString("path", a.path);
            frag.setArguments(sendBundle);
            getChildFragmentManager().beginTransaction().replace(R.id.new_diary_video_fragment_container, frag)
                    .commit();
        }
    }

    @Override
    public final void onItemsDeleted(List<DiaryEntry> newList, List<DiaryEntry> deleted) {
        // Adopts the adapter's list after the deletion, using an empty list if it is null, so
        // later strip updates work on the same list.
        mediaItems = newList;
        if (mediaItems == null) {
            mediaItems = new ArrayList<>();
        }
        // Removal is tried by id and by added time; pending entries are keyed by added time, so
        // the second removal is the one that drops unsaved items before a save.
        for (DiaryEntry entry : deleted) {
            if (entry instanceof Image) {
                pendingPhotos.remove(entry.getId());
                pendingPhotos.remove(entry.getAddedTime());
            } else if (entry instanceof Event) {
                pendingVideos.remove(entry.getId());
                pendingVideos.remove(entry.getAddedTime());
            } else if (entry instanceof Audio) {
                pendingAudios.remove(entry.getId());
                pendingAudios.remove(entry.getAddedTime());
            }
        }
    }

    @Override
    public final void onPageShown() {
        // Focus and show soft keyboard if the text field had focus.
        if (wantsKeyboard) {
            // showSoftInput is called only if the field actually took focus.
            if (diaryEditText.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(diaryEditText, 0);
            }
        }
    }

    @Override
    public final void onChanged() {
    }

    @Override
    public final void onSelected() {
    }

    /**
     * Records the last active time in default preferences, drops cancelled results, and passes
     * each result to the handler thread as a message, where the file and media store work runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Saved before the cancel check, so even a cancelled result counts as activity.
            PreferenceManager.getDefaultSharedPreferences(appContext)
                    .edit().putLong("USER_LAST_ACTIVE_TIME", System.currentTimeMillis())
                    .apply();
        } catch (Exception e) {
            // ignored
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case IMAGE_TAKEN:
                // The photo was written to the path saved in launchCamera.
                handler.sendEmptyMessage(IMAGE_CAPTURED);
                break;
            case PHOTO_PICK_REQUEST_CODE:
                // A multi-select result comes as ClipData and a single pick may come only as
                // getData, so ClipData is checked first.
                if (data.getClipData() != null) {
                    Message msg = handler.obtainMessage(IMPORTED_URI, data.getClipData());
                    handler.sendMessage(msg);
                } else if (data.getData() != null) {
                    Message msg = handler.obtainMessage(IMPORTED_URI, data.getData());
                    handler.sendMessage(msg);
                }
                break;
            case AUDIO_RECORDING_REQUEST_CODE:
                // outputPath must be set before the message is sent, since AUDIO_TAKEN reads it on
                // the other thread.
                outputPath = data.getStringExtra("outputpath");
                handler.sendEmptyMessage(AUDIO_TAKEN);
                break;
            case VIDEO_CAPTURE:
                // Stored in a field for the same reason; VIDEO_TAKEN resolves it on the handler
                // thread.
                pickedUri = data.getData();
                handler.sendEmptyMessage(VIDEO_TAKEN);
                break;
            default:
                break;

        }
    }

    /**
     * Finds a readable path for a content URI in three tries: the URI's own DATA column; then an
     * image media store row whose _ID is the text after the last ':' of the last path segment;
     * last, a copy of the stream into a new file from PhotoUtils. Errors in a step lead to the
     * next, and null means all three failed. Example: a last segment of image:42 is looked up as
     * _ID 42.
     */
    private static String resolveFilePath(Uri u) {
        String filePath = null;
        Cursor cursor;
        try {
            cursor = appContext.getContentResolver().query(u,
                    dataColumns, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // ignored
        }
        if (filePath == null) {
            try {
                String fullId = u.getLastPathSegment();
                String[] tokens = fullId.split(":");
                fullId = tokens[tokens.length - 1];
                // Look the path up by the media id
                cursor = appContext.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                        MediaStore.Images.Media._ID + " = ? ", new String[]{fullId}, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            filePath = cursor
                                    .getString(cursor
                                            .getColumnIndex(MediaStore.MediaColumns.DATA));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
            }
        }
        if (filePath == null) {
            // Copy the content into a new local file
            try {
                final InputStream inputStream = appContext.getContentResolver()
                        .openInputStream(u);
                final File destFile = PhotoUtils.createImageFile();
                try {
                    final OutputStream out = new FileOutputStream(destFile);
                    try {
                        // Copies in 5 MiB chunks: 5 * 1024 * 1024 = 5,242,880 bytes per read.
                        final byte[] buffer = new byte[5 * 1024 * 1024];
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        out.flush();
                    } finally {
                        out.close();
                    }
                } catch (Throwable t) {
                    // On any failure the input stream is closed before the error is thrown again;
                    // the outer catch then leaves filePath null.
                    inputStream.close();
                    throw t;
                }

                inputStream.close();
                filePath = destFile.getAbsolutePath();
            } catch (Exception e) {
            }
        }
        return filePath;
    }

    /**
     * Uses the whole last path segment as the video _ID, with no ':' split; returns an empty
     * string when the query gives no cursor or no row.
     */
    public static String getVideoPath(Uri uri) {
        String path = "";
        String fullId = uri.getLastPathSegment();
        // Look the path up by the media id
        Cursor cursor = appContext.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Video.Media._ID + " = ? ", new String[]{fullId}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor
                            .getColumnIndex(MediaStore.MediaColumns.DATA));
                }
            } finally {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Each branch checks the permission state again instead of reading grantResults, then
     * continues the action that asked: location settings, camera, photo picker or video capture. A
     * refusal simply ends that flow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case FINE_LOCATION_PERMISSION_REQUEST_CODE:
                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    checkLocationSettings();
                }
                break;
            case CAMERA_PERMISSION_REQUEST_CODE:
                Intent takePictureIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                // Check if there is a camera activity, then check storage
                // permission.
                if (takePictureIntent.resolveActivity(getActivity()
                        .getPackageManager()) != null) {

                    int storagePermission = ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // Only the write permission is checked before launching, as in onCameraClick.
                    if (storagePermission == PackageManager.PERMISSION_GRANTED) {
                        launchCamera(takePictureIntent);
                    }
                }
                break;
            case GALLERY_PERMISSION_REQUEST_CODE:
                int readGallery = ActivityCompat.checkSelfPermission(getContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                int writeGallery = ActivityCompat.checkSelfPermission(getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (readGallery == PackageManager.PERMISSION_GRANTED && writeGallery == PackageManager.PERMISSION_GRANTED) {
                    final Intent intent = new Intent(
                            Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    startActivityForResult(intent, PHOTO_PICK_REQUEST_CODE);
                }
                break;
            // Only the read permission is checked before video capture starts.
            case VIDEO_PERMISSION_REQUEST_CODE:
                int readPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
                if (readPermission == PackageManager.PERMISSION_GRANTED) {
                    final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    startActivityForResult(intent, VIDEO_CAPTURE);
                }
                break;
        }
    }

    /***
     * Imports a URI into the media array and into the app's data library
     *
     * @param uri
     */
    private void importUri(Uri uri) {
        // Runs on the handler thread: the record enters pendingPhotos at once, while the strip
        // list changes only on the main thread.
        try {
            String filePath = resolveFilePath(uri);
            if (filePath != null) {
                Image mediaImage = new Image();
                mediaImage.imagePath = filePath;
                mediaImage.setAddedTime(System.currentTimeMillis());
                pendingPhotos.put(mediaImage.getAddedTime(), mediaImage);
                mainHandler.post(() -> addPendingPhoto(mediaImage));
            }
        } catch (Exception ex) {
            // ignored
        }
    }
}
