/*
 * Hosts the main screen: a toolbar with a drawer toggle, a drawer list built from the article
 * store's modules plus two fixed entries, and one content frame that holds the fragment chosen
 * last. Drawer positions map to modules by index, so refreshCounts rebuilds the module list and
 * the adapter together; it runs at creation and on each app.refreshAction broadcast while
 * registered. openDrawerEntry, openModule and openPreview choose a fragment and its arguments, and
 * showContent is the one place that swaps the frame. Hosted fragments call the public setters to
 * change the title, panels, tab strip, toolbar and options menu.
 */
package com.appyet.activity;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.health.tv.malayalam.R;

import app.core.listener.FragmentMenuListener;
import app.core.model.display.DisplayMode;
import app.feed.common.TitleUtils;
import app.feed.core.ListTypes.DisplayType;
import app.feed.list.FeedArticleListFragment;
import app.feed.list.TabParentFragment;
import app.feed.list.adapter.FeedItemAdapter;
import app.forum.account.ForumAccountFragment;
import app.forum.account.ForumBrowseHostFragment;
import app.forum.account.ForumTopicContainerFragment;
import app.twitter.TwitterFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher: a toolbar, a drawer of the modules (with All articles and Downloads), and the
 * content frame that shows the chosen module's fragment. An ACTION_VIEW intent of a feed URL
 * shows a preview list of that feed.
 */
public class MainActivity extends AppCompatActivity implements FeedArticleListFragment.ArticleOpenListener {
    public ApplicationContext app;
    public Fragment currentFragment;
    public FragmentMenuListener fragmentMenuListener;
    private AppBarLayout appBarLayout;
    private DrawerLayout drawerLayout;
    private ArrayAdapter<String> drawerAdapter;
    /**
     * Kept in drawer order by refreshCounts; openDrawerEntry treats a position below its size as
     * an index into it, so the list and the adapter must come from the same refresh.
     */
    private List<Module> modules = new ArrayList<>();
    /**
     * Records what hideToolbar or showToolbar last asked for, not whether the animation has
     * finished.
     */
    private boolean toolbarShown = true;
    private boolean fullScreen;
    /**
     * Registered in onCreate and unregistered in onDestroy, so the counts update for as long as
     * the activity exists, even when it is not in front.
     */
    private final BroadcastReceiver countsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCounts();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationContext) getApplication();
        setContentView(R.layout.main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        app.themeManager.styleToolbar(toolbar);
        setSupportActionBar(toolbar);
        appBarLayout = findViewById(R.id.appBarLayout);
        drawerLayout = findViewById(R.id.drawer_layout);
        // syncState, called after the listener is added, makes the toggle's icon match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        app.mediaManager.playerBar = findViewById(R.id.player_bar);
        BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame)).setState(BottomSheetBehavior.STATE_HIDDEN);

        ListView drawerList = findViewById(R.id.drawer_list);
        drawerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            drawerLayout.closeDrawers();
            openDrawerEntry(position);
        });
        // The drawer must be filled before openDrawerEntry(0) below, which reads modules to decide
        // what position 0 is; with no modules, position 0 is All articles.
        refreshCounts();
        registerReceiver(countsReceiver, new IntentFilter(app.refreshAction));

        // Runs only on a fresh start: after recreation the fragment manager restores the content
        // fragment, which a new one here would replace, and the sync is not started again.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // A view intent with a data URI opens that address as a feed preview instead of the
            // first drawer entry.
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                openPreview(intent.getDataString());
            } else {
                openDrawerEntry(0);
            }
            app.syncManager.syncAll(true);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(countsReceiver);
        super.onDestroy();
    }

    /** The modules, then All articles, then Downloads. */
    public void openDrawerEntry(int position) {
        // With three modules, positions 0 to 2 open those modules, 3 is All articles (null
        // arguments, so no DisplayType) and 4 is Downloads.
        if (position < modules.size()) {
            Module module = modules.get(position);
            setToolbarTitle(TitleUtils.resolveTitle(this, module.getName()));
            openModule(module.getType(), module.getModuleId(), module.getGuid(), false, true);
        } else {
            Bundle args = null;
            if (position > modules.size()) {
                args = new Bundle();
                args.putString("DisplayType", DisplayType.Download.name());
            }
            setToolbarTitle(getString(args == null ? R.string.all_articles : R.string.downloads));
            showContent(new FeedArticleListFragment(), args, false, true);
        }
    }

    /**
     * Unknown types return without touching the content frame. The four feed-like types share one
     * fragment and pass the type string itself as DisplayType.
     */
    public void openModule(String type, long moduleId, String guid, boolean addToBackStack, boolean animate) {
        Bundle args = new Bundle();
        Fragment fragment;
        switch (type) {
            case "Feed":
            case "Media":
            case "FeedGroup":
            case "FeedQuery":
                fragment = new FeedArticleListFragment();
                args.putString("DisplayType", type);
                args.putLong("ModuleId", moduleId);
                break;
            case "Twitter":
                fragment = new TwitterFragment();
                args.putLong("ModuleId", moduleId);
                break;
            case "Forum":
                // args takes whatever arguments newInstance gave the tab parent, because
                // showContent calls setArguments on it again with this bundle.
                fragment = forumTabs(moduleId);
                args = fragment.getArguments();
                break;
            default:
                return;
        }
        showContent(fragment, args, addToBackStack, animate);
    }

    /**
     * Builds three tab fragments, each with its own argument bundle. The browse tab gets the id
     * under "ModuleId", the topics and account tabs get it under "ARG_MODULE_ID", and the topics
     * tab starts in Latest mode. The titles list follows the same order as the fragments.
     */
    private Fragment forumTabs(long moduleId) {
        Fragment browse = new ForumBrowseHostFragment();
        Bundle browseArgs = new Bundle();
        browseArgs.putLong("ModuleId", moduleId);
        browse.setArguments(browseArgs);
        Fragment topics = new ForumTopicContainerFragment();
        Bundle topicArgs = new Bundle();
        topicArgs.putLong("ARG_MODULE_ID", moduleId);
        topicArgs.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Latest);
        topics.setArguments(topicArgs);
        Fragment account = new ForumAccountFragment();
        Bundle accountArgs = new Bundle();
        accountArgs.putLong("ARG_MODULE_ID", moduleId);
        account.setArguments(accountArgs);
        ArrayList<String> titles = new ArrayList<>(Arrays.asList(getString(R.string.forums), getString(R.string.topics), getString(R.string.account)));
        return TabParentFragment.newInstance(moduleId, titles, Arrays.asList(browse, topics, account));
    }

    /**
     * The link is passed as both the feed address and the title. The preview neither animates nor
     * goes on the back stack.
     */
    private void openPreview(String link) {
        Bundle args = new Bundle();
        args.putString("DisplayType", DisplayType.Preview.name());
        args.putString("PreviewLink", link);
        args.putString("PreviewTitle", link);
        showContent(new FeedArticleListFragment(), args, false, false);
    }

    /**
     * Replaces whatever fragment main_content_frame holds, under the one tag
     * "ContentFrameFragment". With addToBackStack, Back restores the fragment that was replaced.
     */
    private void showContent(Fragment fragment, Bundle args, boolean addToBackStack, boolean animate) {
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (animate) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // commit() schedules the swap on the main thread; the new fragment is not attached when
        // this method returns.
        transaction.commit();
    }

    /** Shows the module anew, so that it reads what changed (a forum sign-in, say). */
    public void refreshModule(boolean reload, boolean addToBackStack, long moduleId) {
        // When no module is found for the id (0 from a missing extra, for example), nothing
        // happens, just as when reload is false.
        Module module = app.articleStore.getModule(moduleId);
        if (reload && module != null) {
            openModule(module.getType(), moduleId, module.getGuid(), addToBackStack, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3: forum sign-in, 7: forum sign-up
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK && data != null) {
            // The module id comes back in the result's ARG_MODULE_ID extra and defaults to 0 when
            // absent; the module is opened again without a back stack entry or an animation.
            refreshModule(true, false, data.getLongExtra("ARG_MODULE_ID", 0));
        }
    }

    /** The drawer's entries, with the unread articles of each feed module. */
    public void refreshCounts() {
        // The module list is reloaded first so that drawer positions and modules stay aligned.
        modules = app.articleStore.getModules();
        List<String> entries = new ArrayList<>();
        for (Module module : modules) {
            // Only Feed and Media modules get an unread count; every other type shows its bare
            // name.
            boolean feeds = module.getType().equals("Feed") || module.getType().equals("Media");
            int unread = feeds ? app.articleStore.getUnreadCount(module.getModuleId()) : 0;
            // Example: a feed module named News with 5 unread shows as "News (5)", and with 0
            // unread as "News".
            entries.add(unread > 0 ? module.getName() + " (" + unread + ")" : module.getName());
        }
        entries.add(getString(R.string.all_articles));
        entries.add(getString(R.string.downloads));
        drawerAdapter.clear();
        drawerAdapter.addAll(entries);
    }

    /** The player bar shows while an item plays. */
    public void refreshBottomBar() {
        // A null playing item id hides the bar; any other value shows it.
        if (app.playingFeedItemId == null) {
            app.mediaManager.hidePlayerBar();
        } else {
            app.mediaManager.showPlayerBar();
        }
    }

    @Override
    public void onArticleSelected(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm,
                                  int pageIndex, boolean endReached, int index, Long moduleId) {
        // Opens the article's link in whatever app handles ACTION_VIEW; a null item or a null link
        // opens nothing.
        FeedItem item = items.get(index);
        if (item != null && item.getLink() != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
        }
    }

    public void setFragmentMenuListener(FragmentMenuListener listener) {
        fragmentMenuListener = listener;
        // invalidateOptionsMenu makes the system rebuild the options menu, so the new listener's
        // items can take effect.
        invalidateOptionsMenu();
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    /**
     * These panel and tab strip setters take View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    public void setPrimaryPanelVisibility(int visibility) {
        findViewById(R.id.primary_panel).setVisibility(visibility);
    }

    public void setSecondaryPanelVisibility(int visibility) {
        findViewById(R.id.secondary_panel).setVisibility(visibility);
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    public void setToolbarTitle(String title) {
        // The action bar is the toolbar set in onCreate, so this must not be called before
        // onCreate has run.
        getSupportActionBar().setTitle(title);
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    public void hideToolbar(Animator.AnimatorListener listener) {
        toolbarShown = false;
        // Slides the app bar up by its own height, off the screen. The view's animator is shared,
        // so a null listener clears one set by an earlier call.
        appBarLayout.animate().translationY(-appBarLayout.getHeight()).setListener(listener);
    }

    public void showToolbar(Animator.AnimatorListener listener) {
        toolbarShown = true;
        appBarLayout.animate().translationY(0).setListener(listener);
    }

    public void resetToolbar() {
        // Slides the bar back into place and expands the AppBarLayout, undoing both a hide and a
        // collapse.
        showToolbar(null);
        appBarLayout.setExpanded(true);
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void exitFullScreen(Animator.AnimatorListener listener, boolean animate) {
        // Leaving full screen also brings the toolbar back, with the given listener.
        fullScreen = false;
        showToolbar(listener);
    }

    /** The toolbar's search field is the search; no search dialog opens over it. */
    @Override
    public boolean onSearchRequested() {
        return true;
    }

    public void onSearchClosed() {
        // Closing the search shows and expands the toolbar again.
        resetToolbar();
    }

    public FeedItemAdapter.Config getAdapterConfig() {
        FeedItemAdapter.Config config = new FeedItemAdapter.Config();
        // Item layout is sized against the full screen width in pixels, not the width of the
        // content frame.
        config.screenWidthPx = getResources().getDisplayMetrics().widthPixels;
        return config;
    }
}
