/*
 * Shows a long Snackbar from a string resource or from a Throwable's message, falling back to the
 * app_error_went_wrong text when that message is null.
 */
package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import rs.mojsbb.R;

/** Shows errors in a Snackbar. */
public class ErrorSnackbar {

    public static void show(View view, int message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public static void show(View view, Throwable t) {
        String message = t.getMessage() != null ? t.getMessage() : view.getResources().getString(R.string.app_error_went_wrong);
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }
}
