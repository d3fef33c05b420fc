package app.core.listener;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/** The fragment whose options the main screen's menu shows now. */
public class FragmentMenuListener {
    public final MainActivity activity;
    public final Fragment fragment;

    public FragmentMenuListener(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }
}
