/*
 * Shows the security question screen by placing SecurityQuestionsFragment into
 * security_fragment_container. PasswordConfirmation opens this screen after a correct code or from
 * its registration panel.
 */
package torvador.net.mydiarymylife.login;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import torvador.net.mydiarymylife.R;

public class SecurityQuestionActivity extends AppCompatActivity implements
        SecurityQuestionsFragment.Listener{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_question);


        // Adding only when there is no saved state keeps recreation from putting a second fragment
        // on top of the one the manager restores.
        if (savedInstanceState == null) {
            SecurityQuestionsFragment fragment = SecurityQuestionsFragment.newInstance("", "");

            getSupportFragmentManager().beginTransaction().add(R.id.security_fragment_container, fragment).commit();
        }
    }
}
