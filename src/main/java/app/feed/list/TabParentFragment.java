/*
 * Shows a module as tabs. On first creation it adds each tab fragment to its child frame with the
 * tags "Tab0", "Tab1" and so on, hiding all but the first. It then fills the main screen's shared
 * tab strip with the titles from its arguments. Selecting a tab shows the child with the matching
 * tag and hides the others. The tab list is kept only in a field, so after a restore the children
 * come back from the child fragment manager by their tags.
 */
package app.feed.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.health.tv.malayalam.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A module shown as tabs in the main screen's tab strip: one child fragment a tab, the selected
 * one shown and the others hidden.
 */
public class TabParentFragment extends Fragment implements TabLayout.OnTabSelectedListener {
    private List<Fragment> tabs;
    private TabLayout tabStrip;

    public static TabParentFragment newInstance(long moduleId, ArrayList<String> titles, List<Fragment> tabs) {
        TabParentFragment fragment = new TabParentFragment();
        Bundle args = new Bundle();
        args.putLong("ModuleId", moduleId);
        args.putStringArrayList("Titles", titles);
        fragment.setArguments(args);
        fragment.tabs = tabs;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_parent, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // In a recreated instance tabs is null, and the child manager restores the tagged children
        // itself.
        if (savedInstanceState == null && tabs != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            for (int i = 0; i < tabs.size(); i++) {
                transaction.add(R.id.tab_parent_frame, tabs.get(i), "Tab" + i);
                if (i > 0) {
                    transaction.hide(tabs.get(i));
                }
            }
            // commitNow makes the children findable by tag at once, which the strip loop below
            // relies on.
            transaction.commitNow();
        }
        MainActivity activity = (MainActivity) requireActivity();
        activity.setTabStripVisibility(View.VISIBLE);
        tabStrip = activity.findViewById(R.id.home_tab_pager_tab);
        // The strip belongs to the activity and is shared, so the tabs and listeners of an earlier
        // owner are cleared first.
        tabStrip.clearOnTabSelectedListeners();
        tabStrip.removeAllTabs();
        List<String> titles = getArguments().getStringArrayList("Titles");
        for (int i = 0; i < titles.size(); i++) {
            // The second argument selects the tab whose child is not hidden, so after a restore
            // the strip matches the fragment that is shown.
            tabStrip.addTab(tabStrip.newTab().setText(titles.get(i)), !getChildFragmentManager().findFragmentByTag("Tab" + i).isHidden());
        }
        // Added only after the strip is filled, so selecting the visible tab in the loop starts no
        // show/hide transaction.
        tabStrip.addOnTabSelectedListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tabStrip.removeOnTabSelectedListener(this);
        // A module shown anew puts its new tabs in first (refreshModule): their strip stays.
        MainActivity activity = (MainActivity) requireActivity();
        if (!(activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment") instanceof TabParentFragment)) {
            activity.setTabStripVisibility(View.GONE);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (Fragment child : getChildFragmentManager().getFragments()) {
            // Tab position i matches the child tag "Tab" + i. Example: selecting the third tab
            // shows "Tab2" and hides the rest.
            if (("Tab" + tab.getPosition()).equals(child.getTag())) {
                transaction.show(child);
            } else {
                transaction.hide(child);
            }
        }
        transaction.commit();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
