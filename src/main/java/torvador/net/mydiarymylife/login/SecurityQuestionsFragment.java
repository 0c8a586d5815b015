/*
 * Collects three security answers, saves them in default shared preferences and then opens
 * SecurityQuestionConfirmationActivity. The submit button and the toolbar menu's submit item both
 * call submitAnswers. It rejects the first empty field with a vibration and a shake; otherwise it
 * saves the trimmed answers under "ANSWER1" to "ANSWER3", sets "SECURITY_QUESTIONS_SET" and
 * replaces the host. Cancel only finishes the host. submitAnswers needs both onCreateView
 * (animation) and onViewCreated (views) to have run.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import torvador.net.mydiarymylife.R;

public final class SecurityQuestionsFragment extends Fragment {
    /**
     * Loaded from R.anim.pinshake in onCreateView and played on whichever answer row is rejected.
     */
    Animation shakeAnimation;
    MaterialButton submitButton;
    MaterialButton cancelButton;
    EditText answer1Input;
    EditText answer2Input;
    EditText answer3Input;
    /**
     * The row layouts are what shake, not the input fields inside them.
     */
    LinearLayout answer1Layout;
    LinearLayout answer2Layout;
    LinearLayout answer3Layout;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String param1;
    private String param2;

    public SecurityQuestionsFragment() {}

    /**
     * Puts both strings in the arguments bundle, from which onCreate restores them, also after
     * recreation.
     */
    public static SecurityQuestionsFragment newInstance(String param1, String param2) {
        SecurityQuestionsFragment fragment = new SecurityQuestionsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString(ARG_PARAM1);
            param2 = getArguments().getString(ARG_PARAM2);
        }
        // Without this call the framework neither calls onCreateOptionsMenu nor sends menu
        // selections to this fragment.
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

        // The submit item takes the same path as the submit button. Other items go to the
        // superclass, which returns false for items it does not handle.
        switch (item.getItemId()) {
            case R.id.submit:
                handled = true;
                submitAnswers();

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
        final View view = inflater.inflate(R.layout.fragment_security_questions, container, false);
        // The cast on the next line needs the host to be an AppCompatActivity, so that the
        // layout's toolbar can become the action bar the menu inflates into.
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pinshake);
        return view;
    }

    private void submitAnswers() {
        try {
            // Fields are checked in order and only the first empty one reacts. For example, with
            // answer 1 filled and answers 2 and 3 empty, only row 2 shakes. A field holding only
            // spaces has a length above zero, passes, and is saved as "" after trim.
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
                // Answers are saved trimmed, and validation compares them with trimmed input. Each
                // apply() updates the in-memory values at once.
                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putString("ANSWER1", answer1Input.getText().toString().trim()).apply();
                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putString("ANSWER2", answer2Input.getText().toString().trim()).apply();
                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putString("ANSWER3", answer3Input.getText().toString().trim()).apply();
                // Set only after the three answers have been queued for saving.
                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putBoolean("SECURITY_QUESTIONS_SET", true).apply();
                final Intent intent = new Intent(getActivity(), SecurityQuestionConfirmationActivity.class);
                // CLEAR_TOP and CLEAR_TASK go on the intent, and finish() on the host follows, so
                // this entry screen does not stay behind the confirmation.
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                getActivity().finish();
            }
        } catch (final Exception e) {
            // Any exception while checking or saving sets "SECURITY_QUESTIONS_SET" to false.
            // Answers already applied before the failure stay stored.
            PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putBoolean("SECURITY_QUESTIONS_SET", false).apply();
        }
    }

    /**
     * Vibrates for 500 ms. VibrationEffect exists only from API 26 (O), so older versions use the
     * plain duration overload.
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
        cancelButton = view.findViewById(R.id.security_cancel);
        cancelButton.setOnClickListener(this::onCancelClicked);
        answer1Layout = view.findViewById(R.id.answer1_layout);
        answer2Layout = view.findViewById(R.id.answer2_layout);
        answer3Layout = view.findViewById(R.id.answer3_layout);
        submitButton.setOnClickListener(this::onSubmitClicked);
    }

    /**
     * Leaves without writing anything, so earlier saved answers and flags stay as they were.
     */
    private void onCancelClicked(final View view) {
        getActivity().finish();
    }

    private void onSubmitClicked(final View view) {
        submitAnswers();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws a RuntimeException when the host lacks this Listener; onDetach clears the
        // reference again.
        if (context instanceof SecurityQuestionsFragment.Listener) {
            listener = (SecurityQuestionsFragment.Listener) context;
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
