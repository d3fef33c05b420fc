/*
 * Subclass of ForumListFragment whose load asks the forum manager for one module's topics filtered
 * by a display mode, and whose adapter fills a two-line system row for each topic.
 */
package app.forum.account;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.core.model.display.DisplayMode;
import app.core.service.ServiceResult;
import app.data.forum.ForumTopic;

import java.util.List;

/**
 * Lists the topics of a forum module (ARG_MODULE_ID) in its display mode (ARG_DISPLAY_MODE): each
 * topic's title over its author and board.
 */
public class ForumTopicFragment extends ForumListFragment<ForumTopic> {
    public DisplayMode displayMode;

    @Override
    public void readArguments(Bundle args) {
        moduleId = args.getLong("ARG_MODULE_ID");
        // getSerializable returns null when the argument is absent, and that value goes to
        // getTopics unchanged.
        displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
    }

    @Override
    public ServiceResult.Result<List<ForumTopic>> load() throws Exception {
        return appContext.forumManager.getTopics(moduleId, displayMode);
    }

    @Override
    public ListAdapter createAdapter(List<ForumTopic> topics) {
        return new TopicAdapter(topics);
    }

    public class TopicAdapter extends ArrayAdapter<ForumTopic> {
        public TopicAdapter(List<ForumTopic> topics) {
            // text1 is named as the field ArrayAdapter fills with toString(); getView then
            // overwrites it with the title.
            super(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, topics);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass inflates or reuses the row and sets text1, so only the two texts need
            // setting here.
            View view = super.getView(position, convertView, parent);
            // Example of the second line: author "reader" on board "News" shows as "reader ·
            // News".
            ForumTopic topic = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(topic.title);
            ((TextView) view.findViewById(android.R.id.text2)).setText(topic.userName + " · " + topic.boardName);
            return view;
        }
    }
}
