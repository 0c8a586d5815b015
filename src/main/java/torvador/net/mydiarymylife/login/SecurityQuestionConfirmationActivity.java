/*
 * Shows the security question confirmation screen by placing SecurityQuestionsConfirmationFragment
 * into security_fragment_confirmation_container. The activity only hosts the fragment and
 * implements its Listener interface.
 */
package torvador.net.mydiarymylife.login;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import torvador.net.mydiarymylife.R;

public class SecurityQuestionConfirmationActivity extends AppCompatActivity implements
        SecurityQuestionsConfirmationFragment.Listener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_question_confirmation);


        // Adding only when there is no saved state keeps recreation, such as a rotation, from
        // adding a second fragment over the one the manager restores.
        if (savedInstanceState == null) {
            SecurityQuestionsConfirmationFragment fragment = SecurityQuestionsConfirmationFragment.newInstance("", "");

            getSupportFragmentManager().beginTransaction().add(R.id.security_fragment_confirmation_container, fragment).commit();
        }
    }


}
