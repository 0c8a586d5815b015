package torvador.net.mydiarymylife.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import torvador.net.mydiarymylife.home.HomeActivity;
import torvador.net.mydiarymylife.login.PasswordConfirmation;

/**
 * Asks for the lock code again when the app comes back after being left unused for longer than
 * {@link #INACTIVITY_LIMIT}.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    public static final long INACTIVITY_LIMIT = 5 * 60 * 1000;

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The check runs only when a code is set. A missing last-active time reads as 0, so the
        // gap exceeds the limit and the code is asked.
        if (!preferences.getString("PASSWORD", PasswordConfirmation.noPasswordSentinel).equals(PasswordConfirmation.noPasswordSentinel)
                && System.currentTimeMillis() - preferences.getLong("USER_LAST_ACTIVE_TIME", 0) > INACTIVITY_LIMIT) {
            // The launcher screen asks for the code, as when the app starts.
            startActivity(new Intent(this, HomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key refreshes the last-active time, so only real idleness triggers the
        // lock.
        onPageVisibilityChanged();
    }

    public void onPageVisibilityChanged() {
        // apply updates the in-memory preferences at once and writes to disk later.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putLong("USER_LAST_ACTIVE_TIME", System.currentTimeMillis()).apply();
    }
}
