/*
 * Wraps a ForumBrowseFragment as a child inside the forum_browse_root frame, passing along the
 * module id this host receives. onCreateView reads the id and inflates the frame.
 * onActivityCreated posts the child transaction to a Handler and adds the child only when no child
 * with its tag exists. onResume hands MainActivity a FragmentMenuListener for this fragment.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.health.tv.malayalam.R;

import app.core.listener.FragmentMenuListener;
import app.feed.util.AppLog;

public class ForumBrowseHostFragment extends Fragment {

	public long moduleId;
	public ApplicationContext appContext;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {

			// Posting with zero delay runs the transaction after the current lifecycle callback
			// returns; the runnable quits if the host was detached in between.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!ForumBrowseHostFragment.this.isAdded())
						return;

					// The tag lookup stops a second child being added when the child manager
					// already holds one after recreation.
					Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
					if (fragment == null) {
						fragment = new ForumBrowseFragment();
						Bundle args = new Bundle();
						args.putLong("ModuleId", moduleId);
						fragment.setArguments(args);
						fragment.setRetainInstance(true);

						FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
					
						transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

						transaction.commit();
					}
				}
			}, 0);

		} catch (Exception ex) {
			AppLog.error(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read here because onCreateView runs before onActivityCreated, so the posted runnable
		// sees the id.
		moduleId = getArguments().getLong("ModuleId");

		return inflater.inflate(R.layout.forum_browse_root, container, false);

	}

	@Override
	public void onResume() {
		super.onResume();

		try {

			setMenuVisibility(true);

			MainActivity activity = (MainActivity) getActivity();
			activity.setFragmentMenuListener(new FragmentMenuListener(activity, this));

		} catch (Exception ex) {
			AppLog.error(ex);
		}
	}

}
