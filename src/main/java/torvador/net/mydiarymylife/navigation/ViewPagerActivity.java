/*
 * Hosts the app's main screen: a four-page ViewPager with matching tabs, a toolbar and a
 * navigation drawer whose items open password, fingerprint, security-question, share and logout
 * flows. onCreate starts AppExecutors, loads DiaryCache, then wires the pager, tabs and drawer in
 * that order, because the tabs are built from the pager's adapter. Drawer actions that depend on a
 * stored password first read the "PASSWORD" preference and then open PasswordConfirmation with
 * boolean extras that pick its mode. Activity results are handed to any LocationFragment page
 * before the result code is inspected.
 */
package torvador.net.mydiarymylife.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.a.a.f;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import torvador.net.mydiarymylife.R;
import torvador.net.mydiarymylife.base.BaseActivity;
import torvador.net.mydiarymylife.calendar.CalendarFragment;
import torvador.net.mydiarymylife.camera.CameraFragment;
import torvador.net.mydiarymylife.concurrency.AppExecutors;
import torvador.net.mydiarymylife.home.HomeActivity;
import torvador.net.mydiarymylife.location.LocationFragment;
import torvador.net.mydiarymylife.login.PasswordConfirmation;
import torvador.net.mydiarymylife.login.SecurityQuestionActivity;
import torvador.net.mydiarymylife.main.DiaryMainFragment;
import torvador.net.mydiarymylife.main.NewDiaryFragment;
import torvador.net.mydiarymylife.store.DiaryCache;

public class ViewPagerActivity extends BaseActivity  implements NavigationView.OnNavigationItemSelectedListener{

    public static final String TAG = ViewPagerActivity.class.getName();
    ViewPager viewPager;
    TabLayout tabLayout;
    Handler handler = new Handler();
    int[] tabIcons  = {
            R.drawable.baseline_home_white_48,
            R.drawable.baseline_photo_album_white_48,
            R.drawable.baseline_place_white_48,
            R.drawable.round_calendar_today_white_48
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // AppExecutors is started here and again in onStart, and stopped in both onStop and
        // onDestroy, so on first launch start runs twice before any stop.
        AppExecutors.start();
        // The cache is loaded with the application context before the layout is inflated and
        // before any page fragment is created.
        DiaryCache.load(getApplicationContext());
        setContentView(R.layout.activity_view_pager);

        Toolbar mainToolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(mainToolbar);
        // Declared final so the anonymous page listener below can call getItemId on it when
        // building fragment tags.
        final ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());




        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only a page that is both a NewDiaryFragment and a PageShownListener is told it
                // is shown; every other page hides the soft keyboard so it does not stay open over
                // the next tab. The shown page is the one the pager's adapter filed under its tag.
                Fragment page = getSupportFragmentManager().findFragmentByTag(
                        "android:switcher:" + viewPager.getId() + ":" + adapter.getItemId(position));
                if(page instanceof NewDiaryFragment && page instanceof PageShownListener){

                    ((PageShownListener)page).onPageShown();

                }else{
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
                }



            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // With four pages, a limit of 4 keeps every page attached while swiping, so pages are not
        // recreated and both the tag lookup in onPageSelected and the LocationFragment loop in
        // onActivityResult can find them.
        viewPager.setOffscreenPageLimit(4);
        tabLayout = findViewById(R.id.tab_layout);
        // setupWithViewPager creates one tab per adapter page, so getCount of 4 yields tabs 0 to
        // 3; a smaller count would make the later getTabAt calls return null.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setIcon(R.drawable.baseline_home_white_48);

        tabLayout.getTabAt(1).setIcon(R.drawable.baseline_photo_album_white_48);

        tabLayout.getTabAt(2).setIcon(R.drawable.baseline_place_white_48);

        tabLayout.getTabAt(3).setIcon(R.drawable.round_calendar_today_white_48);


        DrawerLayout mainDrawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        // An exception in any of these checks skips the rest, leaving the fingerprint item as the
        // inflated menu had it.
        try
        {

            // The fingerprint item stays visible only when f.a(this) is true, hardware is
            // detected, f.b() is true, and either f.a() is true or at least one fingerprint is
            // enrolled; every other combination hides it.
            if( !f.a(this) ||!FingerprintManagerCompat.from(this).isHardwareDetected()) {
                navigationView.getMenu().findItem(R.id.enable_fingerprint).setVisible(false);
            }
            else{
                    if( !f.b() ){
                        navigationView.getMenu().findItem(R.id.enable_fingerprint).setVisible(false);
                    }
                    else if(!f.a() ) {
                        if(!FingerprintManagerCompat.from(this).hasEnrolledFingerprints())
                            navigationView.getMenu().findItem(R.id.enable_fingerprint).setVisible(false);
                    }

            }


        }
        catch (Exception e)
        {

        }

        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, mainDrawerLayout,mainToolbar, R.string.drawer_open, R.string.drawer_close);
        mainDrawerLayout.addDrawerListener(actionBarDrawerToggle);

        // Brings the toolbar's drawer icon into line with the drawer's current open or closed
        // state.
        actionBarDrawerToggle.syncState();





    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onStop() {

        super.onStop();
        AppExecutors.stop();
    }

    @Override
    public void onStart() {

        super.onStart();
        AppExecutors.start();
    }
    @Override
    public void onDestroy() {

        super.onDestroy();
        AppExecutors.stop();
    }
    @Override
    public
    void onBackPressed(){
        // Back first closes an open drawer and only otherwise falls through to the default back
        // behaviour.
        DrawerLayout mainDrawerLayout = findViewById(R.id.drawer_layout);
        if(mainDrawerLayout.isDrawerOpen(GravityCompat.START))
            mainDrawerLayout.closeDrawers();
        else super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The map page's location-settings resolution is started from this activity.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LocationFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        // Only a result code of 534 does anything further, calling onBackPressed; 532 breaks,
        // while 533 and every other code return, with the same effect.
        switch (resultCode){
            case 532: break;
            case 533: return;
            case 534: onBackPressed(); break;
            default: return;
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()){

            case R.id.lock:
            {
                // SET_PASSWORD true with VALIDATE_PASSWORD false starts PasswordConfirmation in
                // set-password mode; 534 is the request code, as in the other drawer flows.
                Intent intent = new Intent(ViewPagerActivity.this, PasswordConfirmation.class);
                intent.putExtra("SET_PASSWORD", true);
                    intent.putExtra("VALIDATE_PASSWORD", false);
                    startActivityForResult(intent,534);

            return true;
            }


            case R.id.recommend:
            {
                try {
                    // Any exception while building or starting the share chooser is swallowed, and
                    // the item is still reported as handled.
                    Intent intent=new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.recommend_to_friend_subject));
                    String shareBody = getResources().getString(R.string.recommend_to_friend_message)+"\n";
                    String appUrl = "https://play.google.com/store/apps/details?id=YOUR_APP_ID\n";
                    intent.putExtra(Intent.EXTRA_TEXT, shareBody+appUrl);
                    startActivity(Intent.createChooser(intent, "choose one"));
                }catch (Exception e){

                }

            return true;
            }

            case R.id.enable_fingerprint:
            {
                // A stored password differing from noPasswordSentinel means one exists, so the
                // user validates it with FINGER_PRINT set; with none stored, the user is sent to
                // set a password instead, without the fingerprint extra.
                if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("PASSWORD", PasswordConfirmation.noPasswordSentinel).equals(PasswordConfirmation.noPasswordSentinel)) {
                    Intent intent = new Intent(ViewPagerActivity.this, PasswordConfirmation.class);
                    intent.putExtra("SET_PASSWORD", false);
                    intent.putExtra("VALIDATE_PASSWORD", true);
                    intent.putExtra("FINGER_PRINT", true);
                    startActivityForResult(intent,534);
                    return true;
                } else {
                    Intent intent = new Intent(ViewPagerActivity.this, PasswordConfirmation.class);
                    intent.putExtra("SET_PASSWORD", true);
                    intent.putExtra("VALIDATE_PASSWORD", false);
                    startActivityForResult(intent,534);
                    return true;
                }
            }

            case R.id.logout:
            {
                // The last-active time is overwritten with 1 before the password check, so it is
                // written on every logout path.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("USER_LAST_ACTIVE_TIME", 1).apply();
                // With a password stored, HomeActivity is started with CLEAR_TOP and CLEAR_TASK;
                // with none, the activity simply finishes.
                if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("PASSWORD", PasswordConfirmation.noPasswordSentinel).equals(PasswordConfirmation.noPasswordSentinel)) {
                    Intent intent = new Intent(ViewPagerActivity.this, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    startActivity(intent);
                }
                finish();
                return true;
            }
            case R.id.security:
            {
                // With a stored password the user must validate it, with SECURITY_QUESTIONS set,
                // before reaching the questions; with none, SecurityQuestionActivity opens
                // directly through startActivity, so no result comes back.
                if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("PASSWORD", PasswordConfirmation.noPasswordSentinel).equals(PasswordConfirmation.noPasswordSentinel)) {
                    Intent intent = new Intent(ViewPagerActivity.this, PasswordConfirmation.class);
                    intent.putExtra("SET_PASSWORD", false);
                    intent.putExtra("VALIDATE_PASSWORD", true);
                    intent.putExtra("SECURITY_QUESTIONS", true);
                    startActivityForResult(intent,534);
                    return true;
                } else {
                    Intent intent = new Intent(ViewPagerActivity.this, SecurityQuestionActivity.class);
                    startActivity(intent);
                    return true;
                }
            }


        }
        // Reached for any item id not matched above; false reports the item as not handled.
        return false;
    }

    /**
     * Being a FragmentPagerAdapter, it files each page under the "android:switcher:" tag that
     * onPageSelected rebuilds, and getItem is called only when no fragment with that tag exists
     * yet.
     */
    final class ViewPagerAdapter extends FragmentPagerAdapter {


        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);


        }

        @Override
        public Fragment getItem(int position) {
            // Position order must match the tab icons set in onCreate: 0 diary, 1 camera, 2
            // location, 3 calendar.
            switch (position){
                case 0: return new DiaryMainFragment();

                case 1: return new CameraFragment();
                case 2: return new LocationFragment();
                case 3: return new CalendarFragment();

            }
            // Since getCount is 4, the pager only asks for positions 0 to 3, so this return is not
            // reached through the pager.
            return  null;
        }

        @Override
        public int getCount() {
            return 4;
        }


    }

    /**
     * onPageSelected calls onPageShown on the newly selected page only when it is both a
     * NewDiaryFragment and an implementer of this interface.
     */
    public interface PageShownListener{

        void onPageShown();
    }




}
