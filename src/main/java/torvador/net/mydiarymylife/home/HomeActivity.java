/*
 * Routes the user each time this screen resumes. If the PASSWORD preference holds anything other
 * than PasswordConfirmation.noPasswordSentinel, the password confirmation screen opens; otherwise
 * the diary pager opens directly. Either way the next activity starts with CLEAR_TOP | CLEAR_TASK
 * and this activity finishes, so the home screen does not stay in the back stack. The layout set
 * in onCreate is shown only until onResume redirects.
 */
package torvador.net.mydiarymylife.home;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import torvador.net.mydiarymylife.R;
import torvador.net.mydiarymylife.login.PasswordConfirmation;
import torvador.net.mydiarymylife.navigation.ViewPagerActivity;

public class HomeActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
    }

    /**
     * The check runs on every resume, not only on first creation, so coming back to this activity
     * always routes again.
     */
    @Override
    public void onResume() {
        // getString returns the sentinel when PASSWORD is absent, so a never-set password and a
        // stored sentinel both count as no password.
        super.onResume();
        // check for password
        if(!PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString("PASSWORD",PasswordConfirmation.noPasswordSentinel)
                .equals(PasswordConfirmation.noPasswordSentinel)){
            // Whatever IS_PASSWORD_RESET holds (default false), both branches start the same
            // confirmation request with VALIDATE_PASSWORD true and SET_PASSWORD false.
            if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("IS_PASSWORD_RESET", false)){
                final Intent intent = new Intent(this, PasswordConfirmation.class);
                // clear history
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("VALIDATE_PASSWORD", true);
                intent.putExtra("SET_PASSWORD", false);


                startActivity(intent);
                // Finishing after the start, together with CLEAR_TASK, means pressing back on the
                // next screen does not return here.
                finish();
            }
            else{
                // launch password confirmation
                final Intent intent = new Intent(this, PasswordConfirmation.class);
                // clear history
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("VALIDATE_PASSWORD", true);
                intent.putExtra("SET_PASSWORD", false);


                startActivity(intent);
                finish();
            }
        }
        else{
            // launch view pager activity
            final Intent intent = new Intent(this, ViewPagerActivity.class);
            // Same flags as the password path, so the pager becomes the only activity in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

}
