/*
 * Checks the app's lock flow under Robolectric: the PasswordConfirmation code screen in set,
 * validate and fingerprint modes, the security question screens, ViewPagerActivity's drawer items,
 * the inactivity lock, the permission settings dialog and PhotoUtils bitmap decoding. State lives
 * in the default SharedPreferences under keys such as PASSWORD, ANSWER1 to ANSWER3,
 * SECURITY_QUESTIONS_SET, IS_PASSWORD_RESET, FINGER_PRINT_SET and USER_LAST_ACTIVE_TIME, which the
 * tests seed and read directly. Screens are chained by taking each started intent with
 * assertStarted and building the next activity from it, so every step checks which screen was
 * launched and with which extras.
 */
package torvador.net.mydiarymylife.login;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import torvador.net.mydiarymylife.R;
import torvador.net.mydiarymylife.TestSupport;
import torvador.net.mydiarymylife.base.BaseActivity;
import torvador.net.mydiarymylife.home.HomeActivity;
import torvador.net.mydiarymylife.main.NewDiaryActivity;
import torvador.net.mydiarymylife.navigation.ViewPagerActivity;
import torvador.net.mydiarymylife.util.PhotoUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lock code, security questions, fingerprint, drawer items, inactivity lock, settings dialog and photo decoding. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    /**
     * Indexed by digit value, so enter() maps the character '7' to KEYS[7], the seven key.
     */
    private static final int[] KEYS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
            R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine};
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.restartProcess();
        // The fingerprint permission is granted in every test, so the fingerprint tests vary only
        // the hardware, through fingerprintHardware.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    @Test
    public void launchOpensPagerWithoutCodeAndAsksForTheCodeWhenSet() {
        // With no PASSWORD stored, launching goes straight to the pager and HomeActivity finishes.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertStarted(ViewPagerActivity.class);
        assertTrue(home.isFinishing());

        prefs().edit().putString("PASSWORD", "1234").commit();
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Once a code is stored, the same launch starts PasswordConfirmation, which asks for the
        // current code.
        PasswordConfirmation lock = build(assertStarted(PasswordConfirmation.class));
        assertEquals(app.getString(R.string.enter_current_lock_code), text(lock, R.id.enter_password));
        // After three digits the first dot is filled. A fourth digit that makes the wrong code
        // 1299 clears all four dots, sets an animation on the pin layout and opens nothing.
        enter(lock, "129");
        assertEquals(R.drawable.oval, dot(lock, R.id.pin1));
        enter(lock, "9");
        for (int pin : new int[]{R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4}) {
            assertEquals(R.drawable.emptypin, dot(lock, pin));
        }
        assertNotNull(lock.findViewById(R.id.pinlayout).getAnimation());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(lock.isFinishing());

        // The right code opens the pager and finishes the lock screen.
        enter(lock, "1234");
        assertStarted(ViewPagerActivity.class);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void drawerLockSetsTheCodeTwiceThenOffersSecurityQuestions() throws Exception {
        ViewPagerActivity pager = pager();
        // The lock drawer item starts the code screen in set mode: the code is entered, then
        // re-entered, and only a matching pair is saved.
        tap(pager, R.id.lock);
        Intent set = assertStarted(PasswordConfirmation.class);
        assertTrue(set.getBooleanExtra("SET_PASSWORD", false));
        PasswordConfirmation lock = build(set);
        assertEquals(app.getString(R.string.enter_password), text(lock, R.id.enter_password));
        enter(lock, "1357");
        assertEquals(app.getString(R.string.re_enter_password), text(lock, R.id.enter_password));
        enter(lock, "1357");

        // Once the code is saved, the entry page hides and the success page shows. Registering
        // security questions is offered because none are set yet.
        assertEquals("1357", prefs().getString("PASSWORD", null));
        assertEquals(View.GONE, lock.findViewById(R.id.password_page).getVisibility());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.password_successful_page).getVisibility());
        assertEquals(View.VISIBLE,
                lock.findViewById(R.id.security_question_registraion_layout).getVisibility());
        button(lock, R.string.security_registration_button).performClick();
        assertStarted(SecurityQuestionActivity.class);
        // Done ends the screen with result code 534, the same code PasswordDemo reports as a
        // successful set.
        button(lock, R.string.password_set_done).performClick();
        assertEquals(534, shadowOf(lock).getResultCode());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void settingACodeRefusesAMismatchedReentryAndAWrongCurrentCode() {
        PasswordConfirmation lock = build(setIntent());
        // 1111 followed by 2222 is a mismatch: nothing is saved, and the screen asks for the first
        // entry again.
        enter(lock, "1111");
        enter(lock, "2222");
        assertFalse(prefs().contains("PASSWORD"));
        assertEquals(app.getString(R.string.enter_password), text(lock, R.id.enter_password));
        assertEquals(View.GONE, lock.findViewById(R.id.password_successful_page).getVisibility());
        enter(lock, "3333");
        enter(lock, "3333");
        assertEquals("3333", prefs().getString("PASSWORD", null));

        // With questions set and a code stored, set mode first asks for the current code, so 5678
        // entered twice is refused and 3333 stays.
        prefs().edit().putBoolean("SECURITY_QUESTIONS_SET", true).commit();
        lock = build(setIntent());
        assertEquals(app.getString(R.string.enter_current_lock_code), text(lock, R.id.enter_password));
        enter(lock, "5678");
        enter(lock, "5678");
        assertEquals("3333", prefs().getString("PASSWORD", null));
        assertEquals(app.getString(R.string.enter_current_lock_code), text(lock, R.id.enter_password));
        // After the right current code the screen moves on to new-code entry, and 5678 twice
        // replaces 3333. Registration stays hidden because questions are already set.
        enter(lock, "3333");
        assertEquals(app.getString(R.string.enter_password), text(lock, R.id.enter_password));
        enter(lock, "5678");
        enter(lock, "5678");
        assertEquals("5678", prefs().getString("PASSWORD", null));
        assertEquals(View.VISIBLE, lock.findViewById(R.id.password_successful_page).getVisibility());
        assertEquals(View.GONE,
                lock.findViewById(R.id.security_question_registraion_layout).getVisibility());
    }

    @Test
    public void drawerSecuritySavesThreeAnswersAndShowsThem() throws Exception {
        ViewPagerActivity pager = pager();
        prefs().edit().putString("PASSWORD", "1234").commit();
        tap(pager, R.id.security);
        // The security item first requires the current code and only then starts the questions
        // screen, which is built from that intent.
        enter(build(assertStarted(PasswordConfirmation.class)), "1234");
        Activity questions = Robolectric.buildActivity(SecurityQuestionActivity.class,
                assertStarted(SecurityQuestionActivity.class)).setup().get();
        answer(questions, "Rex", "Paris", "Blue");
        // Submitting saves all three answers and the set flag, then starts the confirmation screen
        // that shows them back.
        questions.findViewById(R.id.security_submit).performClick();

        assertEquals("Rex", prefs().getString("ANSWER1", null));
        assertEquals("Paris", prefs().getString("ANSWER2", null));
        assertEquals("Blue", prefs().getString("ANSWER3", null));
        assertTrue(prefs().getBoolean("SECURITY_QUESTIONS_SET", false));
        Activity confirmation = Robolectric.buildActivity(SecurityQuestionConfirmationActivity.class,
                assertStarted(SecurityQuestionConfirmationActivity.class)).setup().get();
        assertEquals("Rex", text(confirmation, R.id.security_answer_1));
        assertEquals("Paris", text(confirmation, R.id.security_answer_2));
        assertEquals("Blue", text(confirmation, R.id.security_answer_3));
        // Confirming returns to the pager.
        confirmation.findViewById(R.id.security_submit).performClick();
        assertStarted(ViewPagerActivity.class);
    }

    @Test
    public void anEmptySecurityAnswerSavesNothing() {
        Activity questions = Robolectric.buildActivity(SecurityQuestionActivity.class).setup().get();
        // With the second answer empty, nothing is saved, not even the first answer. The second
        // field's layout gets an animation and no screen starts.
        answer(questions, "Rex", "", "Blue");
        questions.findViewById(R.id.security_submit).performClick();
        assertFalse(prefs().contains("ANSWER1"));
        assertFalse(prefs().getBoolean("SECURITY_QUESTIONS_SET", false));
        assertNotNull(questions.findViewById(R.id.answer2_layout).getAnimation());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void resetWithRightAnswersInAnyCaseLeadsToANewCode() {
        storeCodeAndAnswers();
        // In validate mode with answers stored, the reset link is visible.
        PasswordConfirmation lock = build(validateIntent());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.reset).getVisibility());
        lock.findViewById(R.id.reset).performClick();
        Activity validate = Robolectric.buildActivity(SecurityQuestionValidateActivity.class,
                assertStarted(SecurityQuestionValidateActivity.class)).setup().get();
        // Answers that differ only in case and surrounding spaces are accepted, for example "rEX"
        // for Rex and " paris " for Paris.
        answer(validate, "rEX", " paris ", "BLUE");
        validate.findViewById(R.id.security_submit).performClick();

        assertEquals(app.getString(R.string.password_reset_message), ShadowToast.getTextOfLatestToast());
        // IS_PASSWORD_RESET is set while a new code is pending and is cleared once the new code is
        // saved, as the check after re-entry shows.
        assertTrue(prefs().getBoolean("IS_PASSWORD_RESET", false));
        Intent newCode = assertStarted(PasswordConfirmation.class);
        assertTrue(newCode.getBooleanExtra("SET_PASSWORD", false));
        lock = build(newCode);
        assertEquals(app.getString(R.string.enter_password), text(lock, R.id.enter_password));
        enter(lock, "2468");
        enter(lock, "2468");
        assertEquals("2468", prefs().getString("PASSWORD", null));
        assertFalse(prefs().getBoolean("IS_PASSWORD_RESET", true));
        button(lock, R.string.password_set_done).performClick();
        assertStarted(ViewPagerActivity.class);
    }

    @Test
    public void resetWithAWrongAnswerIsRefused() {
        storeCodeAndAnswers();
        Activity validate = Robolectric.buildActivity(SecurityQuestionValidateActivity.class).setup().get();
        // A single wrong answer refuses the reset: a toast is shown, the old code stays, the reset
        // flag stays off and nothing starts.
        answer(validate, "Rex", "Paris", "Green");
        validate.findViewById(R.id.security_submit).performClick();
        assertEquals(app.getString(R.string.security_answers_notvalid), ShadowToast.getTextOfLatestToast());
        assertEquals("1234", prefs().getString("PASSWORD", null));
        assertFalse(prefs().getBoolean("IS_PASSWORD_RESET", false));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fingerprintIsEnabledAfterTheCodeAndAFingerOpensThePager() throws Exception {
        // fingerprintHardware(true) reports hardware with one enrolled finger. Its shadow is kept
        // so a successful scan can be signalled later.
        ShadowFingerprintManager fingerprints = fingerprintHardware(true);
        prefs().edit().putString("PASSWORD", "1234").commit();
        ViewPagerActivity pager = pager();
        // Enabling fingerprint first confirms the code, on a screen started with the FINGER_PRINT
        // extra.
        tap(pager, R.id.enable_fingerprint);
        Intent confirm = assertStarted(PasswordConfirmation.class);
        assertTrue(confirm.getBooleanExtra("FINGER_PRINT", false));
        enter(build(confirm), "1234");
        Activity settings = Robolectric.buildActivity(FingerPrintActivity.class,
                assertStarted(FingerPrintActivity.class)).setup().get();
        View toggle = settings.findViewById(R.id.finger_print_switch);
        // Each click of the switch flips FINGER_PRINT_SET; after the third click it is on when
        // submit is pressed.
        toggle.performClick();
        assertTrue(prefs().getBoolean("FINGER_PRINT_SET", false));
        toggle.performClick();
        assertFalse(prefs().getBoolean("FINGER_PRINT_SET", true));
        toggle.performClick();
        settings.findViewById(R.id.finger_print_submit).performClick();
        assertStarted(ViewPagerActivity.class);

        // With fingerprint on, validate mode shows the fingerprint layout, and a successful scan
        // opens the pager without a code.
        PasswordConfirmation lock = build(validateIntent());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.finger_print_layout).getVisibility());
        fingerprints.authenticationSucceeds();
        assertStarted(ViewPagerActivity.class);
    }

    @Test
    public void fingerprintIsNotOfferedWithoutHardware() throws Exception {
        fingerprintHardware(false);
        // FINGER_PRINT_SET is true but there is no hardware, so neither the drawer item nor the
        // fingerprint layouts on the code screen appear.
        prefs().edit().putString("PASSWORD", "1234").putBoolean("FINGER_PRINT_SET", true).commit();
        ViewPagerActivity pager = pager();
        assertFalse(navigation(pager).getMenu().findItem(R.id.enable_fingerprint).isVisible());
        PasswordConfirmation lock = build(validateIntent());
        assertEquals(View.GONE, lock.findViewById(R.id.finger_print_layout).getVisibility());
        assertEquals(View.GONE, lock.findViewById(R.id.finger_print_switch_layout).getVisibility());
    }

    @Test
    public void logoutLocksWhenACodeIsSetElseCloses() throws Exception {
        ViewPagerActivity pager = pager();
        // Logout stores 1 as USER_LAST_ACTIVE_TIME in both cases. Without a code the pager just
        // finishes; with a code it starts HomeActivity, which then asks for the code.
        tap(pager, R.id.logout);
        assertEquals(1, prefs().getLong("USER_LAST_ACTIVE_TIME", 0));
        assertTrue(pager.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        prefs().edit().putString("PASSWORD", "1234").commit();
        pager = pager();
        tap(pager, R.id.logout);
        assertEquals(1, prefs().getLong("USER_LAST_ACTIVE_TIME", 0));
        assertTrue(pager.isFinishing());
        Robolectric.buildActivity(HomeActivity.class, assertStarted(HomeActivity.class)).setup();
        assertStarted(PasswordConfirmation.class);
    }

    @Test
    public void recommendOpensAShareChooser() throws Exception {
        // The recommend item wraps an ACTION_SEND intent, carrying the subject and message
        // strings, in a chooser.
        tap(pager(), R.id.recommend);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.recommend_to_friend_subject),
                share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith(app.getString(R.string.recommend_to_friend_message)));
    }

    @Test
    public void comingBackAfterTheInactivityLimitAsksForTheCode() throws Exception {
        // A last-active time one minute beyond INACTIVITY_LIMIT makes the pager start HomeActivity
        // and finish; a time one minute ago leaves the pager open.
        long now = System.currentTimeMillis();
        prefs().edit().putString("PASSWORD", "1234")
                .putLong("USER_LAST_ACTIVE_TIME", now - BaseActivity.INACTIVITY_LIMIT - 60_000).commit();
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        TestSupport.settle();
        // findStarted is used instead of assertStarted because other activities may be started
        // before HomeActivity.
        assertNotNull(findStarted(HomeActivity.class));
        assertTrue(pager.isFinishing());

        prefs().edit().putLong("USER_LAST_ACTIVE_TIME", System.currentTimeMillis() - 60_000).commit();
        pager = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        TestSupport.settle();
        assertNull(findStarted(HomeActivity.class));
        assertFalse(pager.isFinishing());
    }

    @Test
    public void settingsDialogAfterARefusalOpensThisAppsDetails() throws Exception {
        // With the storage rationale flag set, picking a photo shows the dialog; its positive
        // button must open the app details settings for this package.
        shadowOf(app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        NewDiaryActivity editor = Robolectric.buildActivity(NewDiaryActivity.class).setup().get();
        TestSupport.settle();
        // Clears what the editor started during setup, so the next started activity read below
        // comes from the dialog.
        shadowOf(app).clearNextStartedActivities();
        editor.findViewById(R.id.new_diary_pick_photo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void decodeScaledBitmapDownSamplesAndTurnsUpright() throws Exception {
        // A 400x200 JPEG tagged to rotate 90 degrees. The expected 50x100 result matches the image
        // reduced by 4 to 100x50 and then turned a quarter.
        BufferedImage stored = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        File file = new File(app.getCacheDir(), "turned.jpg");
        assertTrue(ImageIO.write(stored, "jpg", file));
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        Bitmap result = PhotoUtils.decodeScaledBitmap(file.getAbsolutePath(), 100, 100);
        assertEquals(50, result.getWidth());
        assertEquals(100, result.getHeight());
        // A file whose EXIF data can't be read (here: it is gone) is decoded without a crash.
        PhotoUtils.decodeScaledBitmap(new File(app.getCacheDir(), "gone.jpg").getPath(), 100, 100);
    }

    private SharedPreferences prefs() {
        // The default SharedPreferences that every lock key here is seeded into and read from.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void storeCodeAndAnswers() {
        // Code 1234, answers Rex, Paris and Blue, and the questions-set flag: the state both reset
        // tests start from.
        prefs().edit().putString("PASSWORD", "1234").putString("ANSWER1", "Rex")
                .putString("ANSWER2", "Paris").putString("ANSWER3", "Blue")
                .putBoolean("SECURITY_QUESTIONS_SET", true).commit();
    }

    private ShadowFingerprintManager fingerprintHardware(boolean present) {
        // Sets both the package feature and the FingerprintManager shadow, with one enrolled
        // fingerprint only when hardware is present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, present);
        ShadowFingerprintManager shadow = Shadow.extract(app.getSystemService(FingerprintManager.class));
        shadow.setIsHardwareDetected(present);
        shadow.setDefaultFingerprints(present ? 1 : 0);
        return shadow;
    }

    private ViewPagerActivity pager() throws InterruptedException {
        // Builds and settles the pager, then clears started intents, so assertStarted sees only
        // what the next action starts.
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        TestSupport.settle();
        shadowOf(app).clearNextStartedActivities();
        return pager;
    }

    private static NavigationView navigation(ViewPagerActivity pager) {
        return pager.findViewById(R.id.navigation_view);
    }

    /** Taps a drawer item as the NavigationView hands a user's tap on. */
    private static void tap(ViewPagerActivity pager, int item) {
        // performIdentifierAction returns true only when the item was handled, so asserting it
        // catches a drawer item that does nothing.
        assertTrue(navigation(pager).getMenu().performIdentifierAction(item, 0));
    }

    private static Intent validateIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), PasswordConfirmation.class)
                .putExtra("VALIDATE_PASSWORD", true).putExtra("SET_PASSWORD", false);
    }

    private static Intent setIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), PasswordConfirmation.class)
                .putExtra("SET_PASSWORD", true).putExtra("VALIDATE_PASSWORD", false);
    }

    private static PasswordConfirmation build(Intent intent) {
        return Robolectric.buildActivity(PasswordConfirmation.class, intent).setup().get();
    }

    private static void enter(Activity lock, String digits) {
        for (char digit : digits.toCharArray()) {
            // Only the characters '0' to '9' are valid; any other character indexes outside KEYS.
            lock.findViewById(KEYS[digit - '0']).performClick();
        }
    }

    private static void answer(Activity activity, String... answers) {
        int[] ids = {R.id.security_answer_1, R.id.security_answer_2, R.id.security_answer_3};
        // Expects at least three answers and fills the three fields in order.
        for (int i = 0; i < ids.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(answers[i]);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int dot(Activity lock, int id) {
        // Reads back the drawable resource the ImageView was set from, for example R.drawable.oval
        // for a filled dot.
        return shadowOf(((ImageView) lock.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static View button(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Looks the button up by its visible text and returns the first Button among the matches,
        // skipping other views that show the same text.
        activity.getWindow().getDecorView().findViewsWithText(found,
                activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                return view;
            }
        }
        throw new AssertionError("no button " + activity.getString(text));
    }

    private Intent assertStarted(Class<?> activity) {
        // Consumes the next started intent, so consecutive calls check the launched screens in
        // order.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started, expected " + activity.getSimpleName(), intent);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Intent findStarted(Class<?> activity) {
        // Drains started intents until one targets the given class. Intents skipped on the way are
        // consumed, and intents without a component are passed over.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null
                    && activity.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
