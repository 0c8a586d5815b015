/*
 * Shows diary entry locations as markers on a Google map, lets the user step between them with
 * next and previous buttons, and follows the device position with fused location updates. Map
 * setup waits until the page first becomes visible. Once the map is ready, markers are built from
 * DiaryCache.getLocations() on AppExecutors.executor, and each marker add is posted to the main
 * thread through mainHandler. Later cache changes reach onChanged, which drains the cache's
 * deleted-location and location queues into markers and diaryPoints on the main thread. The
 * location path runs permission check, then settings check, then an optional resolution dialog
 * (request 120), then requestLocationUpdates; onDestroy removes the updates.
 */
package torvador.net.mydiarymylife.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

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
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import torvador.net.mydiarymylife.R;
import torvador.net.mydiarymylife.base.BaseActivity;
import torvador.net.mydiarymylife.store.DiaryCache;
import torvador.net.mydiarymylife.concurrency.AppExecutors;
import torvador.net.mydiarymylife.util.SettingsDialog;
import torvador.net.mydiarymylife.model.Alarm;
import torvador.net.mydiarymylife.model.Diary;
import torvador.net.mydiarymylife.model.DiaryLocation;
import torvador.net.mydiarymylife.main.ViewDiaryActivity;

public class LocationFragment extends Fragment implements
        GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback, DiaryCache.ChangeListener{
    /**
     * Set only when Play services reports SUCCESS in onCreate; it gates the permission and
     * settings flow, the location work in onMapReady and the removal of updates in onDestroy.
     */
    private boolean servicesAvailable;

    /**
     * Built in onCreate and used both to check device settings and to request updates, so it must
     * exist before either runs.
     */
    private LocationRequest locationRequest;
    /**
     * True until setupMap runs; it blocks repeated setup from visibility hints and makes onChanged
     * ignore cache changes until then.
     */
    private boolean mapPending = true;

    /**
     * Points in the order they were added, all touched on the main thread; currentIndex indexes
     * into this list and info-window clicks search it by coordinates.
     */
    List<DiaryLocation> diaryPoints = new ArrayList<>();
    /**
     * Keyed by the location's id, so a later update or delete for the same location finds its
     * marker.
     */
    Map<Long, Marker> markers = new HashMap<>();
    /**
     * Null until onMapReady; the location callback and the permission-result code check for null
     * before using it.
     */
    GoogleMap googleMap;
    /**
     * Index in diaryPoints the navigation buttons last moved the camera to; starts at 0, the first
     * point loaded.
     */
    int currentIndex = 0;
    MaterialButton nextButton, previousButton;

    /**
     * Matches by exact double equality of latitude and longitude, so the first point in
     * diaryPoints at exactly the marker's position decides which entry opens; when no point
     * matches, nothing happens.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        try {
            LatLng coordinate = marker.getPosition();
            for (DiaryLocation diaryLocation: diaryPoints) {
                if(diaryLocation.longitude == coordinate.longitude && diaryLocation.latitude == coordinate.latitude){
                    Intent intent = new Intent(getActivity(), ViewDiaryActivity.class);
                    // The entry id is passed under "id" for ViewDiaryActivity to look up.
                    intent.putExtra("id", diaryLocation.entryId);
                    startActivity(intent);
                    break;
                }
            }
        }
        catch (Exception e){
            // ignored
        }
    }

    /**
     * Checks Play services once and prepares the location request before any view or map exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check the availability of the Google Play Services for updating location settings
        final GoogleApiAvailability locationServicesChecker =
                GoogleApiAvailability.getInstance();
        final int resultCode = locationServicesChecker.isGooglePlayServicesAvailable(getActivity());
        // When Play services is not available servicesAvailable stays false, and the permission,
        // settings and update steps that depend on it do nothing.
        if(resultCode != ConnectionResult.SUCCESS) {
            locationServicesChecker.isUserResolvableError(resultCode);
        }
        else {
            servicesAvailable = true;
        }
        // An interval of 1 ms with high accuracy asks for fixes as often as the provider delivers
        // them.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Runs when the pager changes page visibility, and LocationActivity calls it directly with
     * true to get the same setup.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The framework receives true only while the map is still pending; for example
        // isVisibleToUser true with mapPending false passes false.
        super.setUserVisibleHint(isVisibleToUser && mapPending);
        // Setup happens on the first visible call only; without fine-location permission the
        // permission flow runs instead, and its result under code 200 sets up the map.
        if (isVisibleToUser && mapPending) {
            // the map is set up only once
            if(ActivityCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED) {
                setupMap();
            }
            else{
                checkLocationPermission();
            }
        }
        // The host is cast to BaseActivity to report the visibility change; a host of another type
        // makes the cast throw, and that exception is swallowed.
        try{
            ((BaseActivity) getActivity()).onPageVisibilityChanged();
        }
        catch (Exception e){
            // ignored
        }
    }

    /**
     * Looks up the map fragment in the activity's manager under R.id.fragment_container_map,
     * creates and adds it only if absent, then asks for the map, which arrives in onMapReady.
     */
    private void setupMap(){
        SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container_map);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            // Looked up and added through the activity's manager, so a later call finds it.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container_map, mapFragment, "MAP").commit();
        }
        mapFragment.getMapAsync(this);
        // Cleared as soon as the map is requested, before onMapReady has run, so onChanged can
        // already act on cache changes while googleMap is still null.
        mapPending = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location, container, false);
    }

    /**
     * Wires the buttons and subscribes to cache changes; the matching removeListener is in
     * onDestroy.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button btnLocation = view.findViewById(R.id.btnLocation);
        nextButton = view.findViewById(R.id.next_position);
        previousButton = view.findViewById(R.id.previous_position);

        nextButton.setOnClickListener(this::moveToNextLocation);
        previousButton.setOnClickListener(this::moveToPreviousLocation);
        btnLocation.setOnClickListener(this::onLocationButtonClick);
        // From here onChanged may be called for each cache change for as long as the fragment
        // lives.
        DiaryCache.addListener(this);
    }

    /**
     * Posts work to the main looper; background marker loading and cache changes use it to bring
     * their map and list work onto the main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The button reruns the whole permission and settings flow, so after a refusal or a disabled
     * setting the user can try again.
     */
    private void onLocationButtonClick(View view) {
        checkLocationPermission();
    }

    /**
     * Acts only when Play services is available; with permission granted it goes on to the
     * settings check and from there to location updates.
     */
    private void checkLocationPermission(){
        // 1. Check availability
        if(servicesAvailable) {
            // 2. Check permission
            if(ActivityCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // 3. Check location settings
                checkLocationSettings();
            }
            else{
                // When a rationale should be shown, the settings dialog opens instead of a new
                // request; otherwise permission is requested with code 200, which sets up the map
                // when granted. Below Android M nothing is requested here.
                if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION)){
                    // only on 1st denial
                    SettingsDialog.show(getActivity());
                }
                else{
                    // request here
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        this.requestPermissions(
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                200
                        );
                    }
                }
            }
        }
    }

    /**
     * Code 200 comes from checkLocationPermission and sets up the map; code 201 comes from
     * onMapReady and only turns on the my-location layer of an existing map. Both re-read the
     * permission rather than reading grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes fall through the switch and are ignored.
        switch (requestCode) {
            case 200: {
                if(ActivityCompat.checkSelfPermission(getActivity(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setupMap();
                }
            }
            break;
            case 201: {
                if(ActivityCompat.checkSelfPermission(getActivity(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    if(googleMap != null){
                        //Enable the location layer. Request the location data if the permission is granted.
                        googleMap.setMyLocationEnabled(true);
                    }
                }
            }
            break;
        }
    }

    /**
     * Undoes the listener registration from onViewCreated before the location updates are removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DiaryCache.removeListener(this);
        // Updates are only ever asked for with Play services available.
        if (servicesAvailable) {
            // The callback is removed whether or not updates were ever requested.
            LocationServices.getFusedLocationProviderClient(getActivity()).removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Asks the settings client whether the device settings satisfy locationRequest. The listeners
     * are bound to the activity, so the Tasks API drops them when the activity stops. Success
     * leads to requestLocationUpdates and failure to onLocationSettingsFailure.
     */
    private void checkLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        final Task<LocationSettingsResponse> locationSettingsResponseTask
                = LocationServices.getSettingsClient(getActivity()).checkLocationSettings(builder.build());
        locationSettingsResponseTask.addOnSuccessListener(getActivity(), this::onLocationSettingsSuccess);
        locationSettingsResponseTask.addOnFailureListener(getActivity(), this::onLocationSettingsFailure);
    }

    /**
     * Any failure to start updates here is swallowed, so the map simply does not follow the
     * device.
     */
    private void onLocationSettingsSuccess(final LocationSettingsResponse locationSettingsResponse) {
        try {
            requestLocationUpdates();
        }
        catch (Exception e){
            // ignored
        }
    }

    /**
     * The failure is cast to ApiException and read for its status code. RESOLUTION_REQUIRED opens
     * the system dialog under request code 120, which onActivityResult handles.
     * SETTINGS_CHANGE_UNAVAILABLE requests updates with the settings as they are. Other codes do
     * nothing.
     */
    private void onLocationSettingsFailure(final Exception exception) {
        switch (((ApiException) exception).getStatusCode()) {
            // resolution required
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                try {
                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                    resolvable.startResolutionForResult(getActivity(), 120);
                } catch (Exception sendEx) {
                    // ignored
                }
                break;
            }
            // settings change unavailable
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE: {
                // Location settings are not satisfied. However, we have no way
                // to fix the settings so we won't show the dialog.
                try {
                    requestLocationUpdates();
                }
                catch (Exception e){
                    // ignored
                }
                break;
            }
        }
    }

    /**
     * Handles request code 120 from the settings resolution dialog.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // If it is a location settings request
        if (requestCode == 120) {
            final LocationSettingsStates locationSettingsStates = LocationSettingsStates.fromIntent(intent);
            switch (resultCode) {
                // RESULT_OK means the user accepted the change, so updates start. RESULT_CANCELED
                // starts them only if the returned states still report GPS or network location
                // usable. Other results leave updates off.
                case Activity.RESULT_OK:
                    // All required changes were successfully made
                    requestLocationUpdates();
                    break;
                case Activity.RESULT_CANCELED:
                    final boolean isNoSettingsRequired =
                            (locationSettingsStates.isGpsUsable()
                                    || locationSettingsStates.isNetworkLocationUsable());
                    if (isNoSettingsRequired){
                        requestLocationUpdates();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The lint warning on permissions is suppressed and nothing is checked here; results go to
     * locationCallback on the main looper.
     */
    @SuppressLint("MissingPermission")
    private void requestLocationUpdates(){
        LocationServices.getFusedLocationProviderClient(getActivity()).requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    /**
     * Each result centers the camera on the last fix at zoom 17, the same zoom the navigation
     * buttons use; results that come before the map exists are dropped.
     */
    private LocationCallback locationCallback
            = new LocationCallback() {
        @Override
        public final void onLocationResult(LocationResult result) {
            try {
                Location location = result.getLastLocation();

                if (location != null && googleMap != null) {
                    LatLng myLatLng
                            = new LatLng(
                            location.getLatitude(),
                            location.getLongitude());
                    CameraPosition myPosition
                            = CameraPosition.builder()
                            .target(myLatLng)
                            .zoom(17).build();
                    googleMap.animateCamera(
                            CameraUpdateFactory.newCameraPosition(myPosition));
                }
            }
            catch (Exception e){
                // ignored
            }
        }
    };


    /**
     * Keeps the map, routes info-window clicks to this fragment and zooms in.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.animateCamera( CameraUpdateFactory.zoomTo( 25.0f ) );
        // With permission, the my-location layer is turned on, the settings check is posted, and
        // marker loading is handed to the executor.
        if(servicesAvailable) {
            if(ActivityCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
                if (googleMap != null) {
                    // Posted before loading is submitted, so it runs before any marker add that
                    // loading posts and starts the settings check if diaryPoints is still empty.
                    try {
                        // check location settings on the main thread
                        mainHandler.post(() -> ensureLocationsLoaded());
                    } catch (Exception e) {

                    }
                    // load markers in the background thread.
                    AppExecutors.executor.submit(() -> loadMarkersInBackground());
                }
            }
            else{
                // When no rationale is due, permission is requested again under code 201; when a
                // rationale is due, nothing is shown here.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        this.requestPermissions(
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                201
                        );

                    }
                 }
            }
        }
    }

    /**
     * Starts the settings check, and with it device-following updates, only while no diary points
     * are loaded.
     */
    private void ensureLocationsLoaded(){
        try{
            if (diaryPoints != null &&
                    diaryPoints.size() == 0) {
                checkLocationSettings();
            }
        }
        catch (Exception ex){
            // ignore here
        }
    }

    /**
     * Runs on the executor and only reads the cache, posting one addMarkersFor per non-null list
     * so that the map and diaryPoints are changed only on the main thread.
     */
    private void loadMarkersInBackground(){
        // Add markers in the background thread.
        int listCount = 0;
        for(List<DiaryLocation> locationList: DiaryCache.getLocations().values()){
            if( locationList != null) {
                mainHandler.post(() -> addMarkersFor(locationList));
            }
            // Counts every list, null ones too, and sleeps 10 ms after each fifth; for example 12
            // lists give pauses after the 5th and the 10th.
            if (++listCount %5 == 0) {
                try {
                    // short pause after every 5 lists
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // ignore here
                }
            }
        }
        // Posted last on the same handler, so it runs after every marker add posted above.
        mainHandler.post(() -> showCurrentLocation());
    }

    /**
     * Appends every point of the list to diaryPoints but puts only one marker, at the list's first
     * point, keyed by that point's id.
     */
    private void addMarkersFor(List<DiaryLocation> locations){
        // add markers here
        diaryPoints.addAll(locations);
        DiaryLocation diaryLocation = locations.get(0);
        LatLng latLng = new LatLng(diaryLocation.latitude, diaryLocation.longitude);
        // Alarms are keyed by entry id; when an entry has alarms, the first alarm's text becomes
        // the snippet.
        List<Alarm> alarms = DiaryCache.getAlarms().get(diaryLocation.entryId);
        // If the entry is missing from getEntriesById the title lookup throws and no marker is
        // added, though the points stay in diaryPoints for navigation.
        try {
            if(alarms != null) {
                final Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(DiaryCache.getEntriesById().get(diaryLocation.entryId).entryDateString)
                        .snippet(alarms.get(0).entryText));
                markers.put(locations.get(0).id, marker);
            }
            else{
                final Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(DiaryCache.getEntriesById().get(diaryLocation.entryId).entryDateString));
                markers.put(locations.get(0).id, marker);
            }
        } catch (Exception ex) {
                // ignored
        }
    }

    /**
     * Runs once loading is done: with no points it starts the settings check so the camera follows
     * the device; otherwise the camera moves to the point at currentIndex.
     */
    private void showCurrentLocation(){
        if (diaryPoints != null &&
                diaryPoints.size() == 0) {
            checkLocationSettings();
        }
        // On an empty list size() - 1 is -1, so currentIndex 0 fails this test and the camera is
        // not moved.
        if(currentIndex >= 0 && currentIndex <= (diaryPoints.size() -1 )) {
            if (diaryPoints != null && diaryPoints.size() > 0) {
                    // Move to the location from the index
                    moveCameraToIndex(currentIndex);
            }
        }
    }

    /**
     * Zoom 17 matches the camera moves made for device fixes.
     */
    private void moveCameraToIndex(int index){
        LatLng latLng
                = new LatLng(
                diaryPoints.get(index).latitude,
                diaryPoints.get(index).longitude);
        CameraPosition myPosition
                = CameraPosition.builder()
                .target(latLng)
                .zoom(17).build();
        googleMap.animateCamera(
                CameraUpdateFactory.newCameraPosition(myPosition));
    }


    /**
     * Ignored until the fragment is attached and the map has been requested; the queue draining is
     * posted so it runs on the main thread whichever thread calls this.
     */
    @Override
    public final void onChanged() {
        if (isAdded() && !mapPending) {
            mainHandler.post(() -> processPendingMarkers());
            // Checked before the posted drain runs, so it sees diaryPoints as it was before this
            // change.
            if (diaryPoints != null &&
                    diaryPoints.size() == 0) {
                checkLocationSettings();
            }
        }
    }

    /**
     * Runs on the main thread, which alone touches the markers and diaryPoints; deletions are
     * handled before the location queue so a removed location is not updated afterwards.
     */
    private void processPendingMarkers(){
        // remove marker first
        while (!DiaryCache.getDeletedLocations().isEmpty()) {
            // A failure while reading a deleted location, including a null from poll, skips to the
            // next one.
            try {
                final DiaryLocation diaryLocation
                        = DiaryCache.getDeletedLocations().poll();
                final Marker updateMarker
                        = markers.get(diaryLocation.id);
                // Removal is posted, like the other map calls here; updateMarker may be null and
                // removal then only drops the point.
                mainHandler.post(() -> removeMarker(updateMarker, diaryLocation));
            } catch (Exception ex) {
                continue;
            }
        }
        // Each queued location either updates the marker with the same id or, if none exists,
        // counts as new.
        while (!DiaryCache.getLocationQueue().isEmpty()) {
            final DiaryLocation diaryLocation = DiaryCache.getLocationQueue().poll();
            final Marker updateMarker
                    = markers.get(diaryLocation.id);
            if (updateMarker != null) {
                // update title, position and snippet
                try {
                    final List<Alarm> alarms = DiaryCache.getAlarms().get(diaryLocation.entryId);
                    // The snippet comes from the entry's first alarm; an entry without alarms
                    // keeps its current snippet.
                    if(alarms != null && alarms.get(0)!=null) {
                        updateMarker.setSnippet(alarms.get(0).entryText);
                    }
                }
                catch (Exception ex){
                    // ignored
                }
                // The title is refreshed from the entry's date string when the entry is still
                // cached.
                try{
                    final Diary diary = DiaryCache.getEntriesById().get(diaryLocation.entryId);
                    if(diary!=null){
                        updateMarker.setTitle(diary.entryDateString);
                    }
                }
                catch (Exception ex){
                    // ignored
                }
                // move the marker to the new position
                mainHandler.post(() -> updateMarkerPosition(updateMarker,diaryLocation));
                // Replaces the first point with the same id, so navigation and info-window
                // matching use the new coordinates.
                try {
                    for (int index = 0; index < diaryPoints.size(); index++) {
                        if (diaryPoints.get(index).id == diaryLocation.id) {
                            diaryPoints.set(index, diaryLocation);
                            break;
                        }
                    }
                }
                catch (Exception ex){
                    // ignored
                }
            } else {
                // A location with no marker yet is new: it is added to diaryPoints now and its
                // marker is added by a later post.
                diaryPoints.add(diaryLocation);
                // The position and alarms are taken now; the posted call adds the marker and
                // records it in markers.
                LatLng latLng = new LatLng(diaryLocation.latitude, diaryLocation.longitude);
                final List<Alarm> alarms = DiaryCache.getAlarms().get(diaryLocation.entryId);
                try {
                    if (alarms != null) {
                        // Entries with alarms get the first alarm's text as snippet; the others
                        // get a title only.
                        mainHandler.post(() -> addMarkerWithSnippet(latLng,diaryLocation, alarms));
                    }
                    else {
                        mainHandler.post(() -> addMarker(latLng, diaryLocation));
                    }
                } catch (Exception ex) {
                    // ignored
                }
            }
        }
    }

    /**
     * A null marker throws inside the first try and is ignored, and the point is still taken out
     * of diaryPoints.
     */
    private void removeMarker(final Marker updateMarker, final DiaryLocation diaryLocation){
        // remove marker
        try {
            updateMarker.remove();
        }
        catch (Exception ex){
            // ignored
        }
        // remove the location from the list
        try {
            // Removes only the first point with a matching id.
            for (int index = 0; index < diaryPoints.size(); index++) {
                if (diaryPoints.get(index).id == diaryLocation.id) {
                    diaryPoints.remove(index);
                    break;
                }
            }
        }
        catch (Exception ex){
            // ignored
        }
    }

    /**
     * Moves the existing marker to the location's current coordinates; it does not touch
     * diaryPoints.
     */
    private static void updateMarkerPosition(final Marker updateMarker, final DiaryLocation diaryLocation){
        updateMarker.setPosition(new LatLng(diaryLocation.latitude, diaryLocation.longitude));
    }

    /**
     * Titles the marker with the entry's date string and the first alarm's text, and records it
     * under the location id so later updates and deletions find it; a missing entry makes the
     * title lookup throw and no marker is added.
     */
    private void addMarkerWithSnippet(final LatLng latLng,final DiaryLocation diaryLocation, final List<Alarm> alarms){
        try {
            final Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(DiaryCache.getEntriesById().get(diaryLocation.entryId).entryDateString)
                    .snippet(alarms.get(0).entryText));
            markers.put(diaryLocation.id, marker);
        }
        catch (Exception exception){
            // ignored
        }
    }

    /**
     * Same as addMarkerWithSnippet but without a snippet, for entries that have no alarms.
     */
    private void addMarker(final LatLng latLng, final DiaryLocation diaryLocation){
        try {
            final Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(DiaryCache.getEntriesById().get(diaryLocation.entryId).entryDateString));
            markers.put(diaryLocation.id, marker);
        }
        catch (Exception exception){
            // ignored
        }
    }

    /**
     * Walks backward from currentIndex to the nearest earlier point more than 40 m
     * (Location.distanceBetween, in meters) from the current one and makes it current. The walk
     * starts at currentIndex itself, at distance 0. For example, with currentIndex 3, point 2 at
     * 15 m and point 1 at 60 m, the camera moves to point 1.
     */
    private void moveToPreviousLocation(View view) {
        // The range test also fails on an empty list, so the button does nothing until points are
        // loaded.
        if(currentIndex >= 0 && currentIndex <= (diaryPoints.size() -1 )) {
            if (diaryPoints != null && diaryPoints.size() > 0) {
                boolean isMoved = false;
                    for (int index = currentIndex; index >= 0 && index < diaryPoints.size(); index--) {
                        final float[] distanceResults = new float[1];
                        Location.distanceBetween(diaryPoints.get(currentIndex).latitude, diaryPoints.get(currentIndex).longitude,
                                diaryPoints.get(index).latitude, diaryPoints.get(index).longitude, distanceResults);
                        // Show the next marker position if distance is greater than 40 meters
                        if (distanceResults[0] > 40) {
                            isMoved = true;
                            moveCameraToIndex(index);
                            // record current index
                            currentIndex = index;
                            break;
                        }

                    }
                    // No earlier point lies beyond 40 m, so the camera stays and currentIndex is
                    // unchanged.
                    if(!isMoved) {
                        Toast.makeText(getActivity(), "Reached the starting Location", Toast.LENGTH_SHORT).show();
                    }
                }
            }
    }

    /**
     * Mirror of moveToPreviousLocation, walking forward: points within 40 m of the current one are
     * passed over. For example, with currentIndex 0, point 1 at 30 m and point 2 at 45 m, the
     * camera moves to point 2.
     */
    private void moveToNextLocation(View view) {
        if(currentIndex >= 0 && currentIndex <= (diaryPoints.size() -1 )) {
            if (diaryPoints != null && diaryPoints.size() > 0) {
                boolean isMoved = false;
                    for (int index = currentIndex; index >= 0 && index < diaryPoints.size(); index++) {
                        final float[] distanceResults = new float[1];
                        Location.distanceBetween(diaryPoints.get(currentIndex).latitude, diaryPoints.get(currentIndex).longitude,
                                diaryPoints.get(index).latitude, diaryPoints.get(index).longitude, distanceResults);
                        // Show the next marker position if distance is greater than 40 meters
                        if (distanceResults[0] > 40) {
                            isMoved = true;
                            moveCameraToIndex(index);
                            // record current index
                            currentIndex = index;
                            break;
                        }
                    }

                    // No later point lies beyond 40 m, so the camera stays and currentIndex is
                    // unchanged.
                    if(!isMoved) {
                        Toast.makeText(getActivity(), "Reached the final  Location", Toast.LENGTH_SHORT).show();
                    }
                }
            }
    }

    /**
     * Required by DiaryCache.ChangeListener; selection has no effect on the map.
     */
    @Override
    public final void onSelected() {
        // not implemented
    }
}
