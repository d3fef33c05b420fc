package app.forum.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.health.tv.malayalam.R;

import app.core.service.ServiceResult;
import app.data.forum.ForumBoard;
import app.feed.common.BackgroundTask;
import app.feed.util.AppLog;

import java.util.List;

/** Lists the boards of the forum module given as the "ModuleId" argument. */
public class ForumBrowseFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public ListView listView;
    public TextView emptyView;
    public LoadBoardsTask loadTask;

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
        moduleId = getArguments().getLong("ModuleId");
        listView = (ListView) getView().findViewById(R.id.list);
        emptyView = (TextView) getView().findViewById(R.id.empty);

        loadTask = new LoadBoardsTask();
        loadTask.execute();
    }

    public class LoadBoardsTask extends BackgroundTask<Void, Void, ServiceResult.Result<List<ForumBoard>>> {
        @Override
        public void onPreExecute() {
            getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        public ServiceResult.Result<List<ForumBoard>> doInBackground(Void... params) {
            try {
                return appContext.forumManager.getBoards(moduleId);
            } catch (Exception ex) {
                AppLog.error(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ServiceResult.Result<List<ForumBoard>> result) {
            if (!isAdded() || getView() == null) {
                return;
            }
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
            boolean found = result != null && result.success && result.data.size() > 0;
            if (found) {
                listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, result.data));
            }
            listView.setVisibility(found ? View.VISIBLE : View.GONE);
            emptyView.setVisibility(found ? View.GONE : View.VISIBLE);
        }
    }
}
