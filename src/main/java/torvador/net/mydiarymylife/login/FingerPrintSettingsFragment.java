/*
 * Shows a toggle tied to the "FINGER_PRINT_SET" boolean in default shared preferences, and a
 * button that moves on to ViewPagerActivity. onViewCreated copies the stored flag into the toggle,
 * and every later change of the toggle writes its new state back with apply(), so the preference
 * follows the switch. The continue button starts ViewPagerActivity as the root of a fresh task and
 * finishes the host. The host must implement Listener, or attaching throws.
 */
package torvador.net.mydiarymylife.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import torvador.net.mydiarymylife.R;
import torvador.net.mydiarymylife.navigation.ViewPagerActivity;

public final class FingerPrintSettingsFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String param1;
    private String param2;

    public FingerPrintSettingsFragment() {
    }

    /**
     * Puts both strings in the arguments bundle, so onCreate can read them again when the
     * framework rebuilds the fragment from its saved arguments.
     */
    public static FingerPrintSettingsFragment newInstance(final String param1, final String param2) {
        final FingerPrintSettingsFragment fragment = new FingerPrintSettingsFragment();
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
        return inflater.inflate(R.layout.fragment_finger_print_settings, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ToggleButton toggleButton = view.findViewById(R.id.finger_print_switch);
        // The listener is attached before the stored state is applied. If the stored flag differs
        // from the toggle's starting state, setChecked fires onFingerPrintToggled, which writes
        // the same value back and leaves the preference as it was.
        toggleButton.setOnCheckedChangeListener(this::onFingerPrintToggled);

        // A missing key reads as false, so the toggle starts off until the user turns it on.
        if (PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getBoolean("FINGER_PRINT_SET", false)) {
            toggleButton.setChecked(true);
        } else {
            toggleButton.setChecked(false);
        }
        final Button fingerPrintSettingButton = view.findViewById(R.id.finger_print_submit);
        fingerPrintSettingButton.setOnClickListener(this::openViewPager);
    }

    /**
     * Runs on every change of checked state, whether the user or setChecked caused it. apply()
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    private void onFingerPrintToggled(final CompoundButton buttonView, final boolean isChecked) {
        if (isChecked) {
            PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putBoolean("FINGER_PRINT_SET", true).apply();
        } else {
            PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putBoolean("FINGER_PRINT_SET", false).apply();
        }
    }

    private void openViewPager(final View view) {
        final Intent intent = new Intent(getActivity(), ViewPagerActivity.class);
        // CLEAR_TASK with NEW_TASK clears the current task before ViewPagerActivity starts, so
        // Back from there does not lead back to this screen.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Fails at attach time with a RuntimeException when the host lacks Listener; onDetach
        // drops the reference again.
        if (context instanceof Listener) {
            listener = (Listener) context;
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
