package app.feed.list;

import androidx.fragment.app.Fragment;

/** A fragment that holds an article list as its child; the list then hides the app bar search field. */
public class FeedHostFragment extends Fragment {
}
