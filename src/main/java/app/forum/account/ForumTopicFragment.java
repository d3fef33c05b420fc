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

import app.core.model.display.DisplayMode;
import app.core.service.ServiceResult;
import app.data.forum.ForumTopic;
import app.feed.common.BackgroundTask;
import app.feed.util.AppLog;

import java.util.List;

/**
 * Lists the topics of a forum module (ARG_MODULE_ID) in its display mode (ARG_DISPLAY_MODE): each
 * topic's title over its author and board.
 */
public class ForumTopicFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public DisplayMode displayMode;
    public ListView listView;
    public TextView emptyView;
    public LoadTopicsTask loadTask;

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
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        displayMode = (DisplayMode) getArguments().getSerializable("ARG_DISPLAY_MODE");
        listView = (ListView) getView().findViewById(R.id.list);
        emptyView = (TextView) getView().findViewById(R.id.empty);

        loadTask = new LoadTopicsTask();
        loadTask.execute();
    }

    public class TopicAdapter extends ArrayAdapter<ForumTopic> {
        public TopicAdapter(List<ForumTopic> topics) {
            super(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, topics);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ForumTopic topic = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(topic.title);
            ((TextView) view.findViewById(android.R.id.text2)).setText(topic.userName + " · " + topic.boardName);
            return view;
        }
    }

    public class LoadTopicsTask extends BackgroundTask<Void, Void, ServiceResult.Result<List<ForumTopic>>> {
        @Override
        public void onPreExecute() {
            getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        public ServiceResult.Result<List<ForumTopic>> doInBackground(Void... params) {
            try {
                return appContext.forumManager.getTopics(moduleId, displayMode);
            } catch (Exception ex) {
                AppLog.error(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ServiceResult.Result<List<ForumTopic>> result) {
            if (!isAdded() || getView() == null) {
                return;
            }
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
            boolean found = result != null && result.success && result.data.size() > 0;
            if (found) {
                listView.setAdapter(new TopicAdapter(result.data));
            }
            listView.setVisibility(found ? View.VISIBLE : View.GONE);
            emptyView.setVisibility(found ? View.GONE : View.VISIBLE);
        }
    }
}
