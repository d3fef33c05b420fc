/*
 * Fills the shared forum list with the boards of one module, fetched from the forum manager and
 * shown as plain one-line rows.
 */
package app.forum.account;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import app.core.service.ServiceResult;
import app.data.forum.ForumBoard;

import java.util.List;

/** Lists the boards of the forum module given as the "ModuleId" argument. */
public class ForumBrowseFragment extends ForumListFragment<ForumBoard> {
    @Override
    public void readArguments(Bundle args) {
        // This key differs from the "ARG_MODULE_ID" key that ForumTopicFragment reads;
        // Bundle.getLong gives 0 when the key is absent.
        moduleId = args.getLong("ModuleId");
    }

    @Override
    public ServiceResult.Result<List<ForumBoard>> load() throws Exception {
        return appContext.forumManager.getBoards(moduleId);
    }

    @Override
    public ListAdapter createAdapter(List<ForumBoard> boards) {
        // simple_list_item_1 shows each board's toString() text.
        return new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, boards);
    }
}
