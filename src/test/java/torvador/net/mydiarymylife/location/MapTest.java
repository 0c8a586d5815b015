/*
 * Drives the map tab of ViewPagerActivity, MapsActivity, LocationActivity and PasswordDemo under
 * Robolectric, with no Play services running. MapHost plays the maps host: map() hands
 * CameraUpdateFactory a proxy delegate and returns a GoogleMap whose delegate proxy routes every
 * call to invoke(), which records markers and camera moves and keeps the info-window listener. The
 * diary test seeds three diaries through DiaryCache, sets the fragment's private servicesAvailable
 * flag and passes in the fake map. It then checks markers, next and previous camera jumps, the tap
 * that opens ViewDiaryActivity, and marker changes after edits. The demo test feeds result codes
 * back and reads the message shown.
 */
package torvador.net.mydiarymylife.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzab;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import torvador.net.mydiarymylife.R;
import torvador.net.mydiarymylife.TestSupport;
import torvador.net.mydiarymylife.login.PasswordConfirmation;
import torvador.net.mydiarymylife.login.PasswordDemo;
import torvador.net.mydiarymylife.main.ViewDiaryActivity;
import torvador.net.mydiarymylife.model.Alarm;
import torvador.net.mydiarymylife.model.Diary;
import torvador.net.mydiarymylife.model.DiaryLocation;
import torvador.net.mydiarymylife.navigation.ViewPagerActivity;
import torvador.net.mydiarymylife.store.DiaryCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map tab, and the map and demo screens. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /** Plays the maps host that Play services is: keeps the markers, camera moves, info-window listener. */
    static final class MapHost implements InvocationHandler {
        /**
         * Options from every addMarker call, in call order; tests read titles, snippets and
         * positions from here.
         */
        final List<MarkerOptions> markers = new ArrayList<>();
        /**
         * Unwrapped arguments of camera calls, which are the raw values the code under test passed
         * to CameraUpdateFactory (a CameraPosition or a LatLng).
         */
        final List<Object> camera = new ArrayList<>();
        /**
         * Set when the code under test registers its info-window listener; the first test calls it
         * directly to simulate a tap.
         */
        zzab infoWindowListener;

        GoogleMap map() {
            // The factory delegate answers every method by wrapping its first argument; invoke()
            // unwraps these in camera calls, so camera holds the original arguments.
            CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class,
                    (p, m, a) -> ObjectWrapper.wrap(a[0])));
            return new GoogleMap(proxy(IGoogleMapDelegate.class, this));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Dispatches on method name alone. addMarker returns a marker proxy; any other
            // delegate method gets the default of its return type from none(), so unrelated map
            // calls do nothing.
            switch (method.getName()) {
                case "addMarker":
                    markers.add((MarkerOptions) args[0]);
                    return marker((MarkerOptions) args[0]);
                case "animateCamera":
                case "moveCamera":
                    // animateCamera and moveCamera are recorded alike, so tests check the target
                    // without caring whether the move was animated.
                    camera.add(ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                    return null;
                case "setOnInfoWindowClickListener":
                    infoWindowListener = (zzab) args[0];
                    return null;
                default:
                    return none(method);
            }
        }

        Object lastCameraTarget() {
            // Requires at least one recorded camera call and a CameraPosition as the last one; an
            // empty list or a LatLng entry would throw here.
            return ((CameraPosition) camera.get(camera.size() - 1)).target;
        }

        /**
         * A marker answers its getters from the options it was added with; its title, snippet and
         * position setters change them, and, as the maps host does, refuse any thread but the main one.
         */
        static zzt marker(MarkerOptions options) {
            return proxy(zzt.class, (p, m, a) -> {
                String name = m.getName();
                // A setter is mapped to the MarkerOptions method by dropping "set" and
                // lowercasing, for example setTitle to title. That method is invoked on the same
                // options object, so host.markers shows the change.
                if (name.matches("set(Title|Snippet|Position)")) {
                    if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Not on the main thread");
                    return MarkerOptions.class.getMethod(name.substring(3).toLowerCase(), m.getParameterTypes()).invoke(options, a);
                }
                // Any getter, such as getTitle, is forwarded to the same-named MarkerOptions
                // getter; every other method returns a default.
                return name.startsWith("get") ? MarkerOptions.class.getMethod(name).invoke(options) : none(m);
            });
        }

        /** The default value of the method's return type. */
        static Object none(Method method) {
            Class<?> type = method.getReturnType();
            // A one-element array of a primitive type starts with that type's zero, for example 0
            // for int or false for boolean; void and reference types get null.
            return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
        }

        static <T> T proxy(Class<T> type, InvocationHandler handler) {
            // Builds a JDK dynamic proxy that implements only type and is loaded by type's own
            // class loader.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
        }
    }

    Context context;
    /**
     * JUnit makes a new test instance for each test, so the marker and camera lists start empty in
     * every test.
     */
    final MapHost host = new MapHost();

    @Before
    public void setUp() throws Exception {
        TestSupport.restartProcess();
        context = RuntimeEnvironment.getApplication();
        // Code that checks the fine location permission finds it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void mapMarksEachDiaryJumpsOverNearbyPointsAndOpensTheDiary() throws Exception {
        // The first two points are about 11 m apart (0.0001 degree of latitude), and the third is
        // about 1.1 km north. The second diary has no text, so its marker gets no snippet.
        diary(1000, "2021 Mar 05 09:00:00", "start", 48.0, 11.0);
        diary(2000, "2021 Mar 05 09:05:00", null, 48.0001, 11.0);
        long far = diary(3000, "2021 Mar 05 10:00:00", "summit", 48.01, 11.0);
        // The three diaries are written before this restart; the three markers checked below show
        // the pager still finds them afterwards.
        TestSupport.restartProcess();
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        TestSupport.settle();
        ((TabLayout) pager.findViewById(R.id.tab_layout)).getTabAt(2).select();
        TestSupport.settle();
        LocationFragment map = null;
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            if (f instanceof LocationFragment) map = (LocationFragment) f;
        }

        // Play services would now report the map ready.
        Field services = LocationFragment.class.getDeclaredField("servicesAvailable");
        // servicesAvailable is private, so it is set by reflection before onMapReady receives the
        // fake map.
        services.setAccessible(true);
        services.setBoolean(map, true);
        map.onMapReady(host.map());
        TestSupport.settle();

        // host.markers counts addMarker calls and map.markers is the fragment's own list; both
        // being 3 means one marker per diary and no duplicates.
        assertEquals(3, host.markers.size());
        assertEquals(3, map.markers.size());
        assertEquals("2021 Mar 05 09:00:00", host.markers.get(0).getTitle());
        assertEquals("start", host.markers.get(0).getSnippet());
        assertNull(host.markers.get(1).getSnippet());
        assertEquals("summit", host.markers.get(2).getSnippet());
        assertEquals(new LatLng(48.0, 11.0), host.lastCameraTarget());

        // From the first point, next goes straight to 48.01 and passes over the point 11 m away.
        // Previous then lands on 48.0001, and a second previous stays there and shows the toast.
        map.nextButton.performClick();
        assertEquals(new LatLng(48.01, 11.0), host.lastCameraTarget());
        map.previousButton.performClick();
        assertEquals(new LatLng(48.0001, 11.0), host.lastCameraTarget());
        map.previousButton.performClick();
        assertEquals(new LatLng(48.0001, 11.0), host.lastCameraTarget());
        assertEquals("Reached the starting Location", ShadowToast.getTextOfLatestToast());

        // A fresh marker proxy over the third options stands for a tap on the summit's info
        // window. The started intent must target ViewDiaryActivity and carry that diary's id in
        // the "id" extra.
        host.infoWindowListener.zze(MapHost.marker(host.markers.get(2)));
        Intent open = shadowOf(pager).getNextStartedActivity();
        assertEquals(ViewDiaryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(far, open.getLongExtra("id", -1));

        // The summit diary is edited, as the editor saves it: its marker follows.
        DiaryCache.updateEntry(DiaryCache.getEntriesById().get(far), 3000, "2021 Mar 05 10:30:00", context);
        // The new Alarm and DiaryLocation reuse the ids of the stored rows, so these calls edit
        // the summit's existing text and location.
        DiaryCache.updateAlarm(new Alarm(DiaryCache.getAlarms().get(far).get(0).id, far, "summit cross"), context);
        DiaryCache.updateLocation(new DiaryLocation(DiaryCache.getLocations().get(far).get(0).id, far, 48.02, 11.0), context);
        // After the cache restarts and the edits settle, the count stays at 3. The summit marker
        // was therefore changed in place through the setters that the marker proxy applies to its
        // options.
        DiaryCache.start();
        TestSupport.settle();
        assertEquals(3, host.markers.size());
        assertEquals("2021 Mar 05 10:30:00", host.markers.get(2).getTitle());
        assertEquals("summit cross", host.markers.get(2).getSnippet());
        assertEquals(new LatLng(48.02, 11.0), host.markers.get(2).getPosition());
    }

    // MapsActivity
    @Test
    public void mapsScreenMarksSydneyAndMovesThere() {
        // MapsActivity must host a SupportMapFragment under R.id.map; onMapReady is then driven by
        // hand with the fake map.
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
        activity.onMapReady(host.map());
        assertEquals(1, host.markers.size());
        assertEquals("Marker in Sydney", host.markers.get(0).getTitle());
        assertEquals(new LatLng(-34, 151), host.markers.get(0).getPosition());
        // Here the first camera entry equals a LatLng rather than a CameraPosition, so
        // lastCameraTarget() would not fit this screen.
        assertEquals(new LatLng(-34, 151), host.camera.get(0));
    }

    // LocationActivity
    @Test
    public void locationScreenSetsUpTheMapPage() throws Exception {
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        TestSupport.settle();
        // The LocationFragment is found by id, and the SupportMapFragment by the tag "MAP" inside
        // fragment_container_map.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.location_fragment) instanceof LocationFragment);
        Fragment map = activity.getSupportFragmentManager().findFragmentByTag("MAP");
        assertTrue(map instanceof SupportMapFragment);
        assertEquals(R.id.fragment_container_map, map.getId());
    }

    // PasswordDemo
    @Test
    public void passwordDemoStartsTheCodeScreensAndShowsTheirResults() {
        PasswordDemo demo = Robolectric.buildActivity(PasswordDemo.class).setup().get();
        ShadowActivity shadow = shadowOf(demo);
        TextView message = demo.findViewById(R.id.loginMesageView);
        // The demo's buttons are reached as siblings of the message view, at child positions 1 and
        // 2, not by id.
        ViewGroup buttons = (ViewGroup) message.getParent();

        buttons.getChildAt(1).performClick();
        Intent set = shadow.getNextStartedActivityForResult().intent;
        assertEquals(PasswordConfirmation.class.getName(), set.getComponent().getClassName());
        assertTrue(set.getBooleanExtra("SET_PASSWORD", false));
        // receiveResult feeds a result code back to the demo: the test expects 534 to show the set
        // message, 533 validation success and 532 failure.
        shadow.receiveResult(set, 534, null);
        assertEquals("Password set successful", message.getText().toString());

        buttons.getChildAt(2).performClick();
        Intent validate = shadow.getNextStartedActivityForResult().intent;
        assertTrue(validate.getBooleanExtra("VALIDATE_PASSWORD", false));
        shadow.receiveResult(validate, 533, null);
        assertEquals("Validation successful", message.getText().toString());
        shadow.receiveResult(validate, 532, null);
        assertEquals("Validation Failed", message.getText().toString());
    }

    /** A diary as the editor saves it: the diary, its text when there is one, its location. */
    long diary(long date, String dateString, String text, double lat, double lng) {
        // The returned diary carries the id given on insert, and the text and location rows refer
        // to that id.
        Diary diary = DiaryCache.addEntry(new Diary(date, dateString), context);
        // A null text adds no Alarm, which is why that diary's marker has no snippet.
        if (text != null) DiaryCache.addAlarm(new Alarm(diary.id, text), context);
        DiaryCache.addLocation(new DiaryLocation(0, diary.id, lat, lng), context);
        return diary.id;
    }
}
