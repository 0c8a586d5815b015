/*
 * Lets the user open PasswordConfirmation for a result, either to set a code or to validate one,
 * and then shows a text message that matches the result code it returns.
 */
package torvador.net.mydiarymylife.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import torvador.net.mydiarymylife.R;

public class PasswordDemo extends AppCompatActivity {
    TextView messageView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_demo);
        messageView = findViewById(R.id.loginMesageView);

    }

    /**
     * Sets SET_PASSWORD and clears VALIDATE_PASSWORD explicitly. Request code 561 is never checked
     * on return.
     */
    public void setPassword(View view) {
        Intent intent = new Intent(this, PasswordConfirmation.class);
        intent.putExtra("SET_PASSWORD", true);
        intent.putExtra("VALIDATE_PASSWORD", false);
        startActivityForResult(intent, 561);
    }

    /**
     * Request code 560, like 561, is not read in onActivityResult.
     */
    public void validatePassword(View view) {
        Intent intent = new Intent(this, PasswordConfirmation.class);
        intent.putExtra("VALIDATE_PASSWORD", true);
        intent.putExtra("SET_PASSWORD", false);
        startActivityForResult(intent, 560);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked. 533 and 534 are the values PasswordConfirmation sets after
        // validating or setting a code. Any other code leaves the message unchanged.
        switch (resultCode) {
            case RESULT_CANCELED:
                // User cancalled passwrod alidation
                break;
            case 533:
                // password validation successful
                messageView.setText("Validation successful");
                break;
            case 534:
                // password set successful
                messageView.setText("Password set successful");
                break;
            case 532:
                // password validation failed
                messageView.setText("Validation Failed");
                break;
        }
    }
}
