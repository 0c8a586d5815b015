package torvador.net.mydiarymylife.location;

import android.os.Bundle;

import androidx.appcompat.app.e;

import torvador.net.mydiarymylife.R;

public class LocationActivity extends e{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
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
