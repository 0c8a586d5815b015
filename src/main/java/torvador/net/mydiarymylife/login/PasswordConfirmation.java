/*
 * Runs a four-digit lock-code screen that either checks the stored code or sets a new one, picking
 * its mode from the caller's intent extras and from default shared preferences. Each digit key
 * calls enterDigit, which moves an indicator dot from emptyPins to filledPins and records the
 * digit; filling the last dot hands the entry to setPassword or verifyPassword, according to
 * settingPassword, passwordStage, validatingPassword and awaitingReentry. The code is kept under
 * "PASSWORD", and a stored value equal to noPasswordSentinel means no code is set. A correct entry
 * records USER_LAST_ACTIVE_TIME and either opens the next activity, chosen by the
 * SECURITY_QUESTIONS, FINGER_PRINT or RESET_FLOW extras, or shows a success page. A fingerprint
 * prompt, shown on resume when FINGER_PRINT_SET is true, can stand in for typing the code.
 */
package torvador.net.mydiarymylife.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.a.a.f;
import com.google.android.material.button.MaterialButton;

import java.util.Stack;

import torvador.net.mydiarymylife.R;
import torvador.net.mydiarymylife.navigation.ViewPagerActivity;

public class PasswordConfirmation extends AppCompatActivity {
    Toolbar toolbar;
    /**
     * enteredDigits holds the digits of the current entry with the newest on top, so it must be
     * reversed before it is joined into a string.
     */
    Stack<Integer> enteredDigits, digitHistory;
    /**
     * Each indicator dot sits in one of these two stacks. Filling pops from emptyPins and pushes
     * onto filledPins, and backspace does the reverse, so the last dot filled is always the first
     * one cleared.
     */
    Stack<ImageView> emptyPins, filledPins;
    Animation shakeAnimation;
    ConstraintLayout pinLayout, passcodeLayout;
    TextView promptView, resetMessageView;
    ToggleButton fingerPrintSwitch;
    MaterialButton resetButton;
    LinearLayout fingerPrintSwitchLayout, fingerPrintLayout;
    Button fingerPrintButton;
    ImageView keyOne, keyTwo, keyThree, keyFour, keyFive, keySix, keySeven, keyEight, keyNine,
            keyZero, backspaceKey, pinDot1, pinDot2, pinDot3, pinDot4;
    /**
     * passwordStage true means the next four digits form a new code rather than the current one.
     * awaitingReentry true means password holds a first entry of the new code and the next entry
     * must match it.
     */
    boolean passwordStage = false, awaitingReentry = false;
    /**
     * password holds either the stored code loaded from preferences or the first entry of a new
     * code. enteredPassword holds the latest four digits joined oldest first.
     */
    String password = "", enteredPassword = "";
    boolean settingPassword = false, validatingPassword = false, securityQuestionsSuccessful = false,
            passwordReset = false, securityQuestionsSet = false, noPasswordSet = true;
    /**
     * Used as the default when reading "PASSWORD", so a result equal to it means no code has been
     * stored.
     */
    public static String noPasswordSentinel = "$$$$";
    LinearLayout resetLayout, passwordPage, passwordSuccessfulPage;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_confirmation2);
        resetMessageView = findViewById(R.id.reset_message_textview);

        enteredDigits = new Stack<Integer>();
        emptyPins = new Stack<ImageView>();
        filledPins = new Stack<ImageView>();
        digitHistory = new Stack<Integer>();
        // These mode flags come from the caller's extras and are false when absent. If neither set
        // nor validate is requested, the screen falls back to validating further below.
        settingPassword = getIntent().getBooleanExtra("SET_PASSWORD", false);
        validatingPassword = getIntent().getBooleanExtra("VALIDATE_PASSWORD", false);
        securityQuestionsSuccessful = getIntent().getBooleanExtra("SECURITY_QUESTIONS_SUCCESSFUL", false);
        securityQuestionsSet = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("SECURITY_QUESTIONS_SET", false);
        passwordReset = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("IS_PASSWORD_RESET", false);
        // True when "PASSWORD" is missing or holds the sentinel, since the sentinel is also the
        // read default.
        noPasswordSet = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("PASSWORD", noPasswordSentinel).equals(noPasswordSentinel);
        fingerPrintSwitchLayout = findViewById(R.id.finger_print_switch_layout);
        fingerPrintLayout = findViewById(R.id.finger_print_layout);
        fingerPrintButton = findViewById(R.id.finger_print_button);
        fingerPrintButton.setOnClickListener(x -> onFingerPrintClick(x));

        toolbar = findViewById(R.id.toolbar);
        resetLayout = findViewById(R.id.reset_layout);
        passcodeLayout = findViewById(R.id.passcode_layout);
        setSupportActionBar(toolbar);
        pinLayout = findViewById(R.id.pinlayout);
        promptView = findViewById(R.id.enter_password);
        keyOne = findViewById(R.id.one);
        keyTwo = findViewById(R.id.two);
        keyThree = findViewById(R.id.three);
        keyFour = findViewById(R.id.four);
        keyFive = findViewById(R.id.five);
        keySix = findViewById(R.id.six);
        keySeven = findViewById(R.id.seven);
        keyEight = findViewById(R.id.eight);
        keyNine = findViewById(R.id.nine);
        keyZero = findViewById(R.id.zero);
        backspaceKey = findViewById(R.id.backspace);

        pinDot1 = findViewById(R.id.pin1);
        pinDot2 = findViewById(R.id.pin2);
        pinDot3 = findViewById(R.id.pin3);
        pinDot4 = findViewById(R.id.pin4);
        passwordPage = findViewById(R.id.password_page);
        passwordSuccessfulPage = findViewById(R.id.password_successful_page);
        resetButton = findViewById(R.id.reset);
        resetButton.setOnClickListener(x -> onResetClick(x));
        resetMessageView.setVisibility(View.GONE);
        // The first matching branch sets the opening state. With no stored code, or after the
        // security questions succeeded, the user goes straight to choosing a new code
        // (passwordStage true). A pending reset whose questions are not yet answered hides the
        // keypad and shows only the reset message and button. Otherwise the current code is asked
        // for, and the reset button appears only when security questions are set.
        if (noPasswordSet) {
            passwordStage = true;
            passcodeLayout.setVisibility(View.VISIBLE);
            hideResetButton();
            promptView.setText(R.string.enter_password);
        } else if (securityQuestionsSuccessful) {
            passcodeLayout.setVisibility(View.VISIBLE);
            hideResetButton();
            promptView.setText(R.string.enter_password);
            passwordStage = true;
        } else if (passwordReset && !securityQuestionsSuccessful) {
            resetMessageView.setVisibility(View.VISIBLE);
            passcodeLayout.setVisibility(View.GONE);
            showResetButton();
        } else if (!passwordReset && settingPassword && securityQuestionsSet) {
            passcodeLayout.setVisibility(View.VISIBLE);
            showResetButton();
            promptView.setText(R.string.enter_current_lock_code);

        } else if (validatingPassword && securityQuestionsSet) {
            passcodeLayout.setVisibility(View.VISIBLE);
            showResetButton();
            promptView.setText(R.string.enter_current_lock_code);

        } else if (validatingPassword) {
            passcodeLayout.setVisibility(View.VISIBLE);
            hideResetButton();
            promptView.setText(R.string.enter_current_lock_code);

        } else if (settingPassword) {
            passcodeLayout.setVisibility(View.VISIBLE);
            hideResetButton();
            promptView.setText(R.string.enter_current_lock_code);

        }
        // resetPinIndicators must run before any key press so that emptyPins holds all four dots.
        // Without it, the first press would find no dot to fill and would at once process an empty
        // entry.
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.pinshake);
        resetPinIndicators();
        keyOne.setOnClickListener(x -> onOneClick(x));
        keyTwo.setOnClickListener(x -> onTwoClick(x));
        keyThree.setOnClickListener(x -> onThreeClick(x));
        keyFour.setOnClickListener(x -> onFourClick(x));
        keyFive.setOnClickListener(x -> onFiveClick(x));
        keySix.setOnClickListener(x -> onSixClick(x));
        keySeven.setOnClickListener(x -> onSevenClick(x));
        keyEight.setOnClickListener(x -> onEightClick(x));
        keyNine.setOnClickListener(x -> onNineClick(x));
        keyZero.setOnClickListener(x -> onZeroClick(x));
        backspaceKey.setOnClickListener(x -> onBackspaceClick(x));
        // With neither extra given, a completed entry is checked against the stored code.
        if (!settingPassword && !validatingPassword) {
            validatingPassword = true;
        }
        // Records this screen as user activity under USER_LAST_ACTIVE_TIME.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().
                putLong("USER_LAST_ACTIVE_TIME", System.currentTimeMillis()).apply();
        fingerPrintSwitch = findViewById(R.id.finger_print_switch_password);
        // The listener is attached before setChecked, so the initial setChecked below can fire it.
        // It then writes back the value just read, which leaves the preference unchanged.
        fingerPrintSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onFingerPrintToggled(buttonView, isChecked));
        if (PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getBoolean("FINGER_PRINT_SET", false)) {
            fingerPrintSwitch.setChecked(true);
        } else {
            fingerPrintSwitch.setChecked(false);
        }


        // The fingerprint switch is shown only when every check passes: f.a(this), detected
        // hardware, f.b(), and either f.a() or enrolled fingerprints. Any failing check hides it.
        // showFingerPrintPrompt repeats the same chain.
        if (f.a(this) && FingerprintManagerCompat.from(this).isHardwareDetected()) {
            if (f.b()) {
                if (f.a() || FingerprintManagerCompat.from(this).hasEnrolledFingerprints()) {
                    fingerPrintSwitchLayout.setVisibility(View.VISIBLE);

                } else {
                    fingerPrintSwitchLayout.setVisibility(View.GONE);

                }
            } else {
                fingerPrintSwitchLayout.setVisibility(View.GONE);

            }

        } else {
            fingerPrintSwitchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Lets the user reopen the fingerprint prompt after it was dismissed, using the same path as
     * onResume.
     */
    private void onFingerPrintClick(View v) {
        showFingerPrintPrompt();
    }

    /**
     * Passes the caller's SECURITY_QUESTIONS extra and the stored reset flag on to
     * SecurityQuestionValidateActivity. This activity is not finished, so it stays on the back
     * stack.
     */
    private void onResetClick(View v) {
        Intent intent = new Intent(this, SecurityQuestionValidateActivity.class);
        intent.putExtra("SECURITY_QUESTIONS", getIntent().getBooleanExtra("SECURITY_QUESTIONS",false));
        intent.putExtra("IS_PASSWORD_RESET", passwordReset);
        startActivity(intent);
    }

    /**
     * Each digit key handler here only passes its own digit to enterDigit.
     */
    private void onOneClick(View v) {
        enterDigit(1);
    }

    private void onTwoClick(View v) {
        enterDigit(2);
    }

    private void onThreeClick(View v) {
        enterDigit(3);
    }

    private void onFourClick(View v) {
        enterDigit(4);
    }

    private void onFiveClick(View v) {
        enterDigit(5);
    }

    private void onSixClick(View v) {
        enterDigit(6);
    }

    private void onSevenClick(View v) {
        enterDigit(7);
    }

    private void onEightClick(View v) {
        enterDigit(8);
    }

    private void onNineClick(View v) {
        enterDigit(9);
    }

    private void onZeroClick(View v) {
        enterDigit(0);
    }

    /**
     * Backspace does nothing when no dot is filled. Otherwise it empties the latest dot and drops
     * the latest digit, so the next key press refills that same dot. For example, with 4 and 7
     * typed, it leaves only 4 and one filled dot.
     */
    private void onBackspaceClick(View v) {
        if (!filledPins.empty()) {
            ImageView removeDot = filledPins.pop();
            removeDot.setImageResource(R.drawable.emptypin);
            emptyPins.push(removeDot);
            if (!enteredDigits.empty()) {
                enteredDigits.pop();
            }
        }
    }

    /**
     * Persists the switch state under FINGER_PRINT_SET, which showFingerPrintPrompt and onCreate
     * read. apply() writes in the background.
     */
    private void onFingerPrintToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit().putBoolean("FINGER_PRINT_SET", true).apply();
        } else {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit().putBoolean("FINGER_PRINT_SET", false).apply();
        }
    }

    /**
     * The prompt is tried every time the screen returns to the foreground, including right after
     * onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        showFingerPrintPrompt();
    }

    /**
     * Shows the prompt only when FINGER_PRINT_SET is true and the same device checks as in
     * onCreate pass. The prompt is built from com.a.a.d.a using four strings and a callback. An
     * exception anywhere in this block ends it with no prompt shown.
     */
    private void showFingerPrintPrompt() {
        try {
            if (PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).getBoolean("FINGER_PRINT_SET", false)) {
                if (f.a(this) && FingerprintManagerCompat.from(this).isHardwareDetected()) {
                    if (f.b()) {
                        if (f.a() || FingerprintManagerCompat.from(this).hasEnrolledFingerprints()) {
                            fingerPrintLayout.setVisibility(View.VISIBLE);
                            com.a.a.d.a biometricPromptBuilder = new com.a.a.d.a(this);
                            biometricPromptBuilder.a = getString(R.string.biometric_title);
                            biometricPromptBuilder.b = getString(R.string.biometric_subtitle);
                            biometricPromptBuilder.c = getString(R.string.biometric_description);
                            biometricPromptBuilder.d = getString(R.string.biometric_negative_button_text);
                            // Callback methods a() through d() and a(String) each show a long
                            // toast with the matching message. e() carries out what a correct
                            // typed code would.
                            biometricPromptBuilder.a().a(new com.a.a.a() {
                                @Override
                                public final void a() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.biometric_error_sdk_not_supported), Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public final void b() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.biometric_error_hardware_not_supported), Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public final void c() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.biometric_error_fingerprint_not_available), Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public final void d() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.biometric_error_permission_not_granted), Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public final void a(String errorMessage) {
                                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                                }

                                // Hides the fingerprint panel, records activity time, and then
                                // routes in the same order as verifyPassword: SECURITY_QUESTIONS
                                // first, then FINGER_PRINT. When SET_PASSWORD is given it stays
                                // here and moves to the new-code stage; otherwise it opens
                                // ViewPagerActivity. The clear-task flags mean Back does not
                                // return to this screen.
                                @Override
                                public final void e() {
                                    fingerPrintLayout.setVisibility(View.GONE);
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().
                                            putLong("USER_LAST_ACTIVE_TIME", System.currentTimeMillis()).apply();
                                    if(getIntent().getBooleanExtra("SECURITY_QUESTIONS",false)){
                                        Intent intent = new Intent(PasswordConfirmation.this, SecurityQuestionActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        finish();
                                    }else if(getIntent().getBooleanExtra("FINGER_PRINT",false)){
                                        Intent intent = new Intent(PasswordConfirmation.this, FingerPrintActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        finish();
                                    }else {
                                        if (getIntent().getBooleanExtra("SET_PASSWORD", false)) {
                                            // resetPinIndicators pushes all four dots without
                                            // clearing emptyPins first, so the stack is emptied
                                            // here. For example, with two digits typed, two dots
                                            // remain and clearEntry would bring the stack to six
                                            // entries.
                                            emptyPins.clear();
                                            clearEntry();
                                            promptView.setText(R.string.enter_password);
                                            passwordStage = true;
                                        } else {
                                            Intent intent = new Intent(PasswordConfirmation.this, ViewPagerActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The button and its container are always shown together.
     */
    private void showResetButton() {
        resetButton.setVisibility(View.VISIBLE);
        resetLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The button and its container are always hidden together.
     */
    private void hideResetButton() {
        resetButton.setVisibility(View.GONE);
        resetLayout.setVisibility(View.GONE);
    }

    /**
     * With fresh indicators, pressing 5 pops pinDot1, fills it and pushes 5. The entry is handled
     * only once the fourth press empties emptyPins. If emptyPins is already empty, no digit is
     * recorded but the handling below still runs.
     */
    private void enterDigit(int digit) {
        ImageView emptyDot;
        if (!emptyPins.isEmpty()) {
            emptyDot = emptyPins.pop();
            emptyDot.setImageResource(R.drawable.oval);
            filledPins.push(emptyDot);
            enteredDigits.push(digit);
        }
        // Decides what the four digits mean. While setting a code and not yet in the new-code
        // stage, the stored code is reloaded: if one exists, the entry is checked as the current
        // code; if not, it becomes the first entry of the new code. Otherwise the entry is checked
        // when validating, compared with the first entry when awaiting re-entry, or taken as the
        // first entry.
        if (emptyPins.empty()) {
            if (settingPassword && !passwordStage) {
                // Sets the static sentinel back to its initial value before it serves as the read
                // default below.
                PasswordConfirmation.noPasswordSentinel = "$$$$";
                this.password = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getString("PASSWORD", PasswordConfirmation.noPasswordSentinel);
                if (!this.password.equalsIgnoreCase(PasswordConfirmation.noPasswordSentinel)) {
                    verifyPassword();
                } else {
                    setPassword();
                    resetPinIndicators();
                    // With this cleared, a later mismatch in verifyPassword no longer chooses its
                    // prompt through the security-question branch.
                    this.securityQuestionsSuccessful = false;
                }

            } else {
                if (this.validatingPassword) {
                    verifyPassword();
                } else if (this.awaitingReentry) {
                    verifyPassword();
                } else {
                    setPassword();
                    resetPinIndicators();
                }
            }
        }
    }

    /**
     * Draining through tempStack reverses the digit order, so they are joined oldest first: typing
     * 1, 2, 3, 4 leaves 4 on top of enteredDigits and 1 on top of tempStack, giving "1234". This
     * also empties enteredDigits for the re-entry. The new code is only held in memory here, and
     * verifyPassword stores it after a matching re-entry.
     */
    private void setPassword() {
        this.password = "";
        Stack<Integer> tempStack = new Stack<Integer>();
        while (!this.enteredDigits.isEmpty()) {
            tempStack.push(this.enteredDigits.pop());
        }
        while (!tempStack.isEmpty()) {
            this.password = this.password + tempStack.pop();
        }
        this.awaitingReentry = true;
        promptView.setText(R.string.re_enter_password);
        hideResetButton();
        // When no code is stored yet, this also switches to the new-code stage, so the re-entry is
        // not taken for the current code.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("PASSWORD", PasswordConfirmation.noPasswordSentinel).equalsIgnoreCase(PasswordConfirmation.noPasswordSentinel)) {
            this.passwordStage = true;
            promptView.setText(R.string.re_enter_password);
            hideResetButton();
            this.awaitingReentry = true;
        }
    }

    private void resetPinIndicators() {
        pinDot1.setImageResource(R.drawable.emptypin);
        pinDot2.setImageResource(R.drawable.emptypin);
        pinDot3.setImageResource(R.drawable.emptypin);
        pinDot4.setImageResource(R.drawable.emptypin);
        emptyPins.push(pinDot4);
        emptyPins.push(pinDot3);
        emptyPins.push(pinDot2);
        emptyPins.push(pinDot1);
        filledPins.clear();
    }

    /**
     * Joins the entry oldest first, as setPassword does (1, 2, 3, 4 gives "1234"), and then
     * compares it according to the current mode.
     */
    private void verifyPassword() {
        this.enteredPassword = "";
        Stack<Integer> tempStack = new Stack<Integer>();
        while (!this.enteredDigits.isEmpty()) {
            tempStack.push(this.enteredDigits.pop());
        }
        while (!tempStack.isEmpty()) {
            this.enteredPassword = this.enteredPassword + tempStack.pop();
        }

        // Checks the current code while setting. With no stored code, the entry becomes the first
        // entry of the new code. A match clears the entry and moves to the new-code stage. A
        // mismatch vibrates, clears the entry and keeps asking for the current code. Each case
        // returns here.
        if (settingPassword && !passwordStage) {
            password = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString("PASSWORD", noPasswordSentinel);
            if (password.equalsIgnoreCase(noPasswordSentinel)) {
                passwordStage = true;
                password = enteredPassword;
                promptView.setText(R.string.re_enter_password);
                awaitingReentry = true;
                return;
            } else if (password.equals(enteredPassword)) {
                clearEntry();
                promptView.setText(R.string.enter_password);
                passwordStage = true;
                return;
            } else {
                vibrateAndShake();
                clearEntry();
                if (securityQuestionsSuccessful) {
                    promptView.setText(R.string.enter_password);
                } else if (noPasswordSet) {
                    promptView.setText(R.string.enter_password);
                }
                passwordStage = false;

                return;
            }
        } else if (this.validatingPassword) {
            password = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString("PASSWORD", noPasswordSentinel);
        }
        // A successful validation sets result 533, opens the next screen in the same order as the
        // fingerprint callback, finishes, and records activity time. It returns before clearEntry.
        if (password.equals(enteredPassword)) {
            if (this.validatingPassword) {
                setResult(533);
                if(getIntent().getBooleanExtra("SECURITY_QUESTIONS",false)){
                    Intent intent = new Intent(this, SecurityQuestionActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }else if(getIntent().getBooleanExtra("FINGER_PRINT",false)){
                    Intent intent = new Intent(this, FingerPrintActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(PasswordConfirmation.this, ViewPagerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                finish();
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().
                        putLong("USER_LAST_ACTIVE_TIME", System.currentTimeMillis()).apply();
                return;
            }

            // A matching re-entry stores the new code and clears IS_PASSWORD_RESET. It also shows
            // the security-question registration panel when no questions are set yet, and swaps
            // the keypad page for the success page.
            if (this.settingPassword) {
                if (!password.equals(PasswordConfirmation.noPasswordSentinel)) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    editor.putString("PASSWORD", this.password);
                    editor.apply();
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().
                            putLong("USER_LAST_ACTIVE_TIME", System.currentTimeMillis()).apply();
                }
                if (!securityQuestionsSet) {
                    findViewById(R.id.security_question_registraion_layout).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.security_question_registraion_layout).setVisibility(View.GONE);
                }
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().
                        putBoolean("IS_PASSWORD_RESET", false).apply();
                passwordPage.setVisibility(View.GONE);
                passwordSuccessfulPage.setVisibility(View.VISIBLE);
            }
        } else {
            // On a mismatch the prompt asks for a new code or for the current one. clearEntry
            // below also drops a held first entry. So after a failed re-entry with passwordStage
            // still true, the next four digits go to setPassword as a fresh first entry.
            if (securityQuestionsSuccessful) {
                promptView.setText(R.string.enter_password);
            } else if (noPasswordSet) {
                promptView.setText(R.string.enter_password);
            } else if (this.settingPassword) {
                promptView.setText(R.string.enter_password);
            } else {
                promptView.setText(R.string.enter_current_lock_code);
            }

            vibrateAndShake();
        }
        // Leaves the keypad ready for another entry after a mismatch or a stored code.
        clearEntry();
    }

    /**
     * Clears both strings, the re-entry flag and the indicators. It leaves passwordStage as it is,
     * so a new-code flow stays in the new-code stage.
     */
    private void clearEntry() {
        this.password = "";
        this.enteredPassword = "";
        this.awaitingReentry = false;
        resetPinIndicators();
    }

    /**
     * Vibrates for 500 ms, using VibrationEffect on API 26 and above and the older call below, and
     * then plays the shake animation on the pin layout.
     */
    private void vibrateAndShake() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(500);
        }

        this.pinLayout.startAnimation(shakeAnimation);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    /**
     * Sets result 534, then opens SecurityQuestionActivity or ViewPagerActivity when the
     * SECURITY_QUESTIONS or RESET_FLOW extra is set, checked in that order. With neither extra it
     * only finishes, which returns the result to the caller.
     */
    public void passwordSetSuccessful(View v) {
        setResult(534);
        if(getIntent().getBooleanExtra("SECURITY_QUESTIONS",false)){
            Intent intent = new Intent(this, SecurityQuestionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }else if(getIntent().getBooleanExtra("RESET_FLOW",false)){
            Intent intent = new Intent(this, ViewPagerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().
                putLong("USER_LAST_ACTIVE_TIME", System.currentTimeMillis()).apply();

    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    /**
     * Opens security-question registration with the task cleared. This activity does not call
     * finish here.
     */
    public void goToSecurtiyRegistration(View v) {
        Intent intent = new Intent(this, SecurityQuestionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
