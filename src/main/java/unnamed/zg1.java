package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import rs.mojsbb.R;

/**
 * Base fragment of the app's screens. The subclass gives its content view in a(LayoutInflater,
 * ViewGroup); this class lays the progress view a0 over it, hidden at first.
 */
public abstract class zg1 extends Fragment {
    protected View a0;

    public abstract View a(LayoutInflater inflater, ViewGroup container);

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(m());
        frame.addView(a(inflater, frame));
        a0 = new ProgressBar(m());
        a0.setVisibility(View.GONE);
        frame.addView(a0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return frame;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        a(context);
    }

    public void a(Context context) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        R();
    }

    public void R() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        S();
    }

    public void S() {
    }

    public String a(int id) {
        return getString(id);
    }

    public String a(int id, Object... args) {
        return getString(id, args);
    }

    public void a(Intent intent) {
        startActivity(intent);
    }

    public FragmentActivity f() {
        return getActivity();
    }

    public Resources y() {
        return getResources();
    }

    public Context m() {
        return getContext();
    }

    public boolean I() {
        return isAdded();
    }

    /** Shows that loading failed. */
    public void s0() {
        Toast.makeText(m(), R.string.app_error_load, Toast.LENGTH_LONG).show();
    }

    /** Shows an error by its code; a Toast, since it may come while the view is still being created. */
    public void b(String code) {
        Toast.makeText(m(), a(R.string.app_error_code, code), Toast.LENGTH_LONG).show();
    }
}
