package torvador.net.mydiarymylife.location;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import torvador.net.mydiarymylife.R;

public class LocationActivity extends AppCompatActivity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        // The map page is set up when it becomes visible, as in the pager.
        getSupportFragmentManager().findFragmentById(R.id.location_fragment).setUserVisibleHint(true);
    }

    /**
     * Calls through to the superclass so the result still reaches fragments that requested the
     * permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
