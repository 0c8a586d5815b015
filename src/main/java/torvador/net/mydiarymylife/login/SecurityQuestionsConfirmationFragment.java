/*
 * Shows the three security answers stored under "ANSWER1" to "ANSWER3" in default shared
 * preferences so the user can review them, and moves on to ViewPagerActivity when submit is
 * pressed. onCreateView inflates the layout, installs its toolbar as the host's action bar and
 * loads the shake animation; onViewCreated then finds the views and fills in the answers. The host
 * must be an AppCompatActivity that implements Listener, or the toolbar cast or onAttach fails.
 */
package torvador.net.mydiarymylife.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import torvador.net.mydiarymylife.R;
import torvador.net.mydiarymylife.navigation.ViewPagerActivity;

public final class SecurityQuestionsConfirmationFragment extends Fragment {
    /**
     * Loaded in onCreateView, which runs before onViewCreated.
     */
    Animation shakeAnimation;
    /**
     * The view fields are set in onViewCreated and point into the current view hierarchy.
     */
    MaterialButton submitButton;
    TextView answer1View;
    TextView answer2View;
    TextView answer3View;
    LinearLayout answer1Layout;
    LinearLayout answer2Layout;
    LinearLayout answer3Layout;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String param1;
    private String param2;

    public SecurityQuestionsConfirmationFragment() {
    }

    /**
     * Stores both strings as arguments, so onCreate reads them back on first creation and after
     * recreation alike.
     */
    public static SecurityQuestionsConfirmationFragment newInstance(final String param1, final String param2) {
        final SecurityQuestionsConfirmationFragment fragment = new SecurityQuestionsConfirmationFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString(ARG_PARAM1);
            param2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_security_questions_confirmation, container, false);
        // The toolbar comes from this fragment's own layout; the cast on the next line throws
        // ClassCastException unless the host is an AppCompatActivity.
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pinshake);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        submitButton = view.findViewById(R.id.security_submit);
        answer1View = view.findViewById(R.id.security_answer_1);
        answer2View = view.findViewById(R.id.security_answer_2);
        answer3View = view.findViewById(R.id.security_answer_3);
        // Each missing key reads as an empty string, so an answer that was never saved shows as a
        // blank row.
        answer1View.setText(PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getString("ANSWER1", ""));
        answer2View.setText(PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getString("ANSWER2", ""));
        answer3View.setText(PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getString("ANSWER3", ""));
        answer1Layout = view.findViewById(R.id.answer1_layout);
        answer2Layout = view.findViewById(R.id.answer2_layout);
        answer3Layout = view.findViewById(R.id.answer3_layout);
        submitButton.setOnClickListener(this::openViewPager);
    }

    /**
     * Starts ViewPagerActivity with CLEAR_TOP and CLEAR_TASK, then finishes the host, so this
     * confirmation screen is not left on the back stack behind it.
     */
    private void openViewPager(final View view) {
        final Intent intent = new Intent(getActivity(), ViewPagerActivity.class);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }


    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Throws a RuntimeException when the host lacks this Listener; onDetach clears the
        // reference again.
        if (context instanceof SecurityQuestionsConfirmationFragment.Listener) {
            listener = (SecurityQuestionsConfirmationFragment.Listener) context;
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

    private SecurityQuestionsConfirmationFragment.Listener listener;

    public interface Listener {
    }
}
