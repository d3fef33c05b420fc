/*
 * Base for forum list screens: subclasses supply argument parsing, a loading call and an adapter,
 * and the base runs them in a fixed order. onCreate takes the application context, and
 * onActivityCreated reads the arguments, binds the list and empty views, then starts a LoadTask.
 * Its doInBackground calls load(), and its onPostExecute shows either the adapter's rows or the
 * empty view. A load that throws is logged and ends like a failed or empty result.
 */
package app.forum.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.health.tv.malayalam.R;

import app.core.service.ServiceResult;
import app.feed.common.BackgroundTask;
import app.feed.util.AppLog;

import java.util.List;

/** A list of a forum module's rows: loaded in the background, then shown, or the empty view. */
public abstract class ForumListFragment<T> extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public ListView listView;
    public TextView emptyView;
    public LoadTask loadTask;

    /** Reads moduleId and what else the list needs from its arguments. */
    public abstract void readArguments(Bundle args);

    /**
     * Called from LoadTask.doInBackground. An exception thrown here is logged there and becomes a
     * null result, which shows the empty view.
     */
    public abstract ServiceResult.Result<List<T>> load() throws Exception;

    /**
     * Called only with the non-empty data of a successful result.
     */
    public abstract ListAdapter createAdapter(List<T> rows);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments are read before the task starts, so load() sees moduleId and any subclass
        // fields.
        readArguments(getArguments());
        listView = getView().findViewById(R.id.list);
        emptyView = getView().findViewById(R.id.empty);

        loadTask = new LoadTask();
        loadTask.execute();
    }

    public class LoadTask extends BackgroundTask<Void, Void, ServiceResult.Result<List<T>>> {
        @Override
        public void onPreExecute() {
            getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        public ServiceResult.Result<List<T>> doInBackground(Void... params) {
            try {
                return load();
            } catch (Exception ex) {
                AppLog.error(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ServiceResult.Result<List<T>> result) {
            // The fragment may have been detached, or its view destroyed, while loading; touching
            // getView() then would fail.
            if (!isAdded() || getView() == null) {
                return;
            }
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
            // A null result (a thrown load), an unsuccessful result and a result with zero rows
            // all lead to the empty view.
            boolean found = result != null && result.success && result.data.size() > 0;
            if (found) {
                listView.setAdapter(createAdapter(result.data));
            }
            listView.setVisibility(found ? View.VISIBLE : View.GONE);
            emptyView.setVisibility(found ? View.GONE : View.VISIBLE);
        }
    }
}
