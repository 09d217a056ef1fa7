package unnamed;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import rs.mojsbb.R;

/**
 * Base fragment of the app's screens. The subclass gives its content view in createContentView;
 * this class lays progressView over it, hidden at first.
 */
public abstract class BaseFragment extends Fragment {
    protected View progressView;

    public abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(createContentView(inflater, frame));
        progressView = new ProgressBar(getContext());
        progressView.setVisibility(View.GONE);
        frame.addView(progressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return frame;
    }

    /** Shows that loading failed. */
    public void showLoadError() {
        Toast.makeText(getContext(), R.string.app_error_load, Toast.LENGTH_LONG).show();
    }

    /** Shows an error by its code; a Toast, since it may come while the view is still being created. */
    public void showError(String code) {
        Toast.makeText(getContext(), getString(R.string.app_error_code, code), Toast.LENGTH_LONG).show();
    }
}
