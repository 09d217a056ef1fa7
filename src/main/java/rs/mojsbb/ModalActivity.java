package rs.mojsbb;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import unnamed.TidalActivationFragment;

/** Hosts the Tidal screen over another one, for the status that TidalStatusHolder holds. */
public class ModalActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, TidalActivationFragment.newInstance()).commit();
        }
    }
}
