/*
 * Checks three typed answers against those SecurityQuestionsFragment saved and, when all match,
 * starts a password reset through PasswordConfirmation. The newInstance arguments decide whether a
 * reset notice is shown and which flow extra goes to the next screen. The submit button and the
 * toolbar menu's submit item both call verifyAnswers. It first rejects the first empty field with
 * a vibration and a shake, then compares each trimmed input, ignoring case, with its stored value.
 * A mismatch only vibrates and shows a toast; a match rewrites several preferences and then
 * replaces the host activity.
 */
package torvador.net.mydiarymylife.login;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import torvador.net.mydiarymylife.R;

public final class SecurityQuestionsValidateFragment extends Fragment {
    Animation shakeAnimation;
    MaterialButton submitButton;
    MaterialButton cancelButton;
    EditText answer1Input;
    EditText answer2Input;
    EditText answer3Input;
    LinearLayout answer1Layout;
    LinearLayout answer2Layout;
    LinearLayout answer3Layout;
    TextView passwordResetText;
    /**
     * Argument keys read in onCreate, so they must be set through newInstance before the fragment
     * is created.
     */
    private static final String ARG_IS_PASSWORD_RESET = "IS_PASSWORD_RESET";
    private static final String ARG_SECURITY_QUESTIONS_FLOW = "SECURITY_QUESTIONS_FLOW";

    /**
     * Both stay false when the fragment has no arguments.
     */
    private boolean isPasswordReset;
    private boolean securityQuestionsFlow;

    public SecurityQuestionsValidateFragment() {}

    public static SecurityQuestionsValidateFragment newInstance(final boolean isPasswordReset, final boolean securityQuestionsFlow) {
        final SecurityQuestionsValidateFragment fragment = new SecurityQuestionsValidateFragment();
        final Bundle args = new Bundle();
        args.putBoolean(ARG_IS_PASSWORD_RESET, isPasswordReset);
        args.putBoolean(ARG_SECURITY_QUESTIONS_FLOW, securityQuestionsFlow);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isPasswordReset = getArguments().getBoolean(ARG_IS_PASSWORD_RESET);
            securityQuestionsFlow = getArguments().getBoolean(ARG_SECURITY_QUESTIONS_FLOW);
        }
        // Needed so the framework calls onCreateOptionsMenu and sends the submit item here.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_security_questions, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;

        // The submit item runs verifyAnswers like the button does. Other items go to the
        // superclass, which returns false for items it does not handle.
        switch (item.getItemId()) {
            case R.id.submit:
                handled = true;
                verifyAnswers();

                break;
            default:
                handled = super.onOptionsItemSelected(item);

                break;
        }
        return handled;
    }



    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_security_questions_validate, container, false);
        // The cast on the next line requires an AppCompatActivity host; this toolbar then serves
        // as the action bar for the menu.
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pinshake);
        return view;
    }

    private void verifyAnswers() {
        try {
            // Empty fields are rejected in order, one at a time. With only answer 3 empty, row 3
            // shakes and nothing is compared or written.
            if (answer1Input.getText().toString().length() <= 0) {
                vibrate();
                answer1Layout.startAnimation(shakeAnimation);
            } else if (answer2Input.getText().toString().length() <= 0) {
                vibrate();
                answer2Layout.startAnimation(shakeAnimation);
            } else if (answer3Input.getText().toString().length() <= 0) {
                vibrate();
                answer3Layout.startAnimation(shakeAnimation);
            } else {
                // A null default marks an answer that was never saved, which then forces a
                // mismatch instead of being compared.
                final String answer1 = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getString("ANSWER1", null);
                final String answer2 = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getString("ANSWER2", null);
                final String answer3 = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getString("ANSWER3", null);
                // All three must be present and match. For example, stored "Paris" and typed "
                // PARIS " becomes "PARIS" after trim, and equalsIgnoreCase accepts it. Stored
                // answers were trimmed when saved, so outer spaces on either side make no
                // difference.
                if (answer1 != null && answer2 != null && answer3 != null &&
                        answer1.equalsIgnoreCase(answer1Input.getText().toString().trim()) &&
                        answer2.equalsIgnoreCase(answer2Input.getText().toString().trim()) &&
                        answer3.equalsIgnoreCase(answer3Input.getText().toString().trim())) {

                    // On success, overwrites the "PASSWORD" entry with a fixed string and sets
                    // "IS_PASSWORD_RESET" to true before leaving.
                    PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putString("PASSWORD", "####").apply();
                    PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putBoolean("IS_PASSWORD_RESET", true).apply();
                    final Intent intent = new Intent(getActivity(), PasswordConfirmation.class);
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // PasswordConfirmation gets VALIDATE_PASSWORD false and SET_PASSWORD true. It
                    // also gets one of SECURITY_QUESTIONS or RESET_FLOW, chosen by
                    // securityQuestionsFlow, and always SECURITY_QUESTIONS_SUCCESSFUL true.
                    intent.putExtra("VALIDATE_PASSWORD", false);
                    intent.putExtra("SET_PASSWORD", true);
                    if(securityQuestionsFlow) {
                        intent.putExtra("SECURITY_QUESTIONS", true);
                    } else {
                        intent.putExtra("RESET_FLOW", true);
                    }
                    intent.putExtra("SECURITY_QUESTIONS_SUCCESSFUL", true);
                    // Sets the flag to true again, which overrides a false left by an earlier
                    // failed attempt's catch block.
                    PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putBoolean("SECURITY_QUESTIONS_SET", true).apply();
                    // The toast is shown before finish(); a toast stays on screen after the
                    // activity that showed it has finished.
                    Toast.makeText(getContext(), R.string.password_reset_message, Toast.LENGTH_LONG).show();
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    // On a mismatch no preference changes and the typed answers stay in place so
                    // the user can correct them.
                    vibrate();
                    Toast.makeText(getContext(), R.string.security_answers_notvalid, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (final Exception e) {
            // Any exception while checking sets "SECURITY_QUESTIONS_SET" to false. Values applied
            // before the failure stay written.
            PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putBoolean("SECURITY_QUESTIONS_SET", false).apply();
        }
    }

    /**
     * Vibrates for 500 ms. The VibrationEffect path needs API 26 (O), so older versions use the
     * duration-only overload.
     */
    private void vibrate() {
        final Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(500);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        submitButton = view.findViewById(R.id.security_submit);
        answer1Input = view.findViewById(R.id.security_answer_1);
        answer2Input = view.findViewById(R.id.security_answer_2);
        answer3Input = view.findViewById(R.id.security_answer_3);
        passwordResetText = view.findViewById(R.id.password_reset_text);
        cancelButton = view.findViewById(R.id.security_cancel);
        cancelButton.setOnClickListener(this::onCancelClicked);
        answer1Layout = view.findViewById(R.id.answer1_layout);
        answer2Layout = view.findViewById(R.id.answer2_layout);
        answer3Layout = view.findViewById(R.id.answer3_layout);
        submitButton.setOnClickListener(this::onSubmitClicked);
        // The reset notice shows only when the fragment is opened for a password reset. GONE,
        // unlike INVISIBLE, also frees its layout space.
        if(isPasswordReset) {
            passwordResetText.setVisibility(View.VISIBLE);
        } else {
            passwordResetText.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the host without writing any preference.
     */
    private void onCancelClicked(final View view) {
        getActivity().finish();
    }

    private void onSubmitClicked(final View view) {
        verifyAnswers();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws a RuntimeException when the host lacks this Listener;
        // SecurityQuestionValidateActivity implements it. onDetach clears the reference.
        if (context instanceof SecurityQuestionsValidateFragment.Listener) {
            listener = (SecurityQuestionsValidateFragment.Listener) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private Listener listener;

    public interface Listener {
    }
}
