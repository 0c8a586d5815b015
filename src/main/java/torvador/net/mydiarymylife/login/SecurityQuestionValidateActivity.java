/*
 * Hosts SecurityQuestionsValidateFragment and passes it the "IS_PASSWORD_RESET" and
 * "SECURITY_QUESTIONS" intent extras as isPasswordReset and securityQuestionsFlow, each false when
 * absent. Implementing the fragment's Listener keeps its onAttach from throwing.
 */
package torvador.net.mydiarymylife.login;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import torvador.net.mydiarymylife.R;

public class SecurityQuestionValidateActivity extends AppCompatActivity implements SecurityQuestionsValidateFragment.Listener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_question_validate);

        // Adds the fragment only on first creation. After recreation the fragment manager restores
        // the existing one, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            SecurityQuestionsValidateFragment fragment;
            fragment = SecurityQuestionsValidateFragment.newInstance(getIntent().getBooleanExtra("IS_PASSWORD_RESET", false), getIntent().getBooleanExtra("SECURITY_QUESTIONS", false));
            getSupportFragmentManager().beginTransaction().add(R.id.security_fragment_validate_container, fragment).commit();
        }
    }
}
