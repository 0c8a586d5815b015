/*
 * Shows the fingerprint settings screen by placing FingerPrintSettingsFragment into the
 * finger_print_settings_container view of its layout.
 */
package torvador.net.mydiarymylife.login;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import torvador.net.mydiarymylife.R;

public class FingerPrintActivity extends AppCompatActivity implements
        FingerPrintSettingsFragment.Listener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_print);


        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the one already added, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            FingerPrintSettingsFragment fragment = FingerPrintSettingsFragment.newInstance("", "");

            getSupportFragmentManager().beginTransaction().add(R.id.finger_print_settings_container, fragment).commit();
        }
    }
}
