/*
 * Hosts a single child ForumTopicFragment inside the root frame of its own layout. onCreateView
 * reads the module id and display mode from the arguments. onActivityCreated then posts a
 * zero-delay runnable that creates the child with those same two values, but only if no child with
 * the tag is already attached. Whenever the menu is made visible, which onResume forces,
 * MainActivity is handed a FragmentMenuListener bound to this fragment.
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
import app.core.model.display.DisplayMode;

public class ForumTopicContainerFragment extends Fragment {
    public ApplicationContext applicationContext;
    public long moduleId;
    public DisplayMode displayMode;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Posting with zero delay moves the child transaction to a later pass of the main message
        // loop instead of committing it inside this lifecycle callback.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            public void run() {
                // The fragment can be detached between posting and running, so the child manager
                // is only touched while it is still added.
                if (!isAdded())
                    return;

                // The tag lookup keeps a second child from being added when one is already
                // attached, for example the retained instance set up below.
                Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
                if (fragment == null) {
                    fragment = new ForumTopicFragment();
                    Bundle data = new Bundle();
                    // The child receives the values that onCreateView copied from this fragment's
                    // own arguments, under the same keys.
                    data.putLong("ARG_MODULE_ID", moduleId);
                    data.putSerializable("ARG_DISPLAY_MODE", displayMode);
                    fragment.setArguments(data);
                    fragment.setRetainInstance(true);
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                }
            }
        }, 0);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the app's Application object to be an ApplicationContext.
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle data = getArguments();
        // getArguments must be non-null here, and these fields are read before the posted runnable
        // forwards them.
        moduleId = data.getLong("ARG_MODULE_ID");
        displayMode = (DisplayMode) data.getSerializable("ARG_DISPLAY_MODE");

        return inflater.inflate(R.layout.forum_topic_root, container, false);
    }

    public void onResume() {
        super.onResume();
        // Forcing visibility on each resume registers a fresh menu listener every time the
        // fragment returns to the foreground.
        setMenuVisibility(true);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // A listener is only installed when the menu becomes visible and the host is a
        // MainActivity; hiding the menu leaves the activity's current listener in place.
        if (menuVisible && this.getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();

            if (activity != null)
                activity.setFragmentMenuListener(new FragmentMenuListener(activity, this));
        }
    }
}
