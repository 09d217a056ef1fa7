/*
 * On launch, fetches the signed-in user's Tidal status for service TME. A successful answer with a
 * body is stored in TidalStatusHolder, and the Tidal screen then replaces the content area. An
 * error status, an empty body or a failed call ends in a Snackbar, and no screen is shown.
 */
package rs.mojsbb;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import rs.mojsbb.domain.TidalResponse;
import unnamed.ErrorSnackbar;
import unnamed.TidalActivationFragment;
import unnamed.TidalStatusHolder;

/** The launcher: loads the user's Tidal status, then shows the Tidal screen. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = findViewById(android.R.id.content);
        // Answers come back on the main thread (see App.getApi), so these callbacks can touch
        // views.
        App.getApi().getTidalStatus("TME", App.getUsername()).enqueue(new Callback<TidalResponse>() {
            @Override
            public void onResponse(Call<TidalResponse> call, Response<TidalResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The status is stored before the screen is shown, since the Tidal screen
                    // works from the status in this holder.
                    TidalStatusHolder.getInstance().setResponse(response.body());
                    showFragment(TidalActivationFragment.newInstance());
                } else {
                    ErrorSnackbar.show(content, R.string.app_error_went_wrong);
                }
            }

            @Override
            public void onFailure(Call<TidalResponse> call, Throwable t) {
                ErrorSnackbar.show(content, t);
            }
        });
    }

    /** Shows the fragment as this activity's screen. */
    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
