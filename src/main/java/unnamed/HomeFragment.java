package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rs.mojsbb.R;

/** Stand-in for the app's home screen, which Back and Close return to inside MainActivity. */
public class HomeFragment extends BaseFragment {

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        TextView home = new TextView(getContext());
        home.setText(R.string.app_name);
        return home;
    }
}
