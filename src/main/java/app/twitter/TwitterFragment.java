/*
 * Displays a Twitter timeline in a list, with swipe and menu refresh and a toolbar that hides on
 * scroll. onCreate captures the activity and application context and builds tweetCallback.
 * onViewCreated reads the ModuleId argument, sets a colored title, loads the module's Twitter
 * metadata, wires the views, and then starts TimelineLoadTask. That task initializes the Twitter
 * SDK off the main thread and builds a TweetTimelineListAdapter for one of four timeline types.
 * onPostExecute attaches the adapter or shows an error toast. Refresh outcomes and tweet actions
 * switch between the list and the empty view.
 */
package app.twitter;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.fragment.app.ListFragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModuleTwitter;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.health.tv.malayalam.R;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.CollectionTimeline;
import com.twitter.sdk.android.tweetui.SearchTimeline;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.twitter.sdk.android.tweetui.TwitterListTimeline;
import com.twitter.sdk.android.tweetui.UserTimeline;

import app.feed.common.TitleUtils;
import app.feed.list.TabParentFragment;
import app.feed.util.AppLog;
import app.core.util.ColorUtils;
import app.feed.util.DisplayUtils;

public class TwitterFragment extends ListFragment implements ObservableScrollViewCallbacks {
    public MainActivity activity;
    public ApplicationContext applicationContext;
    public Module module;
    public long moduleId;
    public MetadataModuleTwitter twitterMetadata;
    public ObservableListView listView;
    public TweetTimelineListAdapter adapter;
    public ProgressBar progressBar;
    public TextView emptyView;

    /**
     * Returns the action bar height in pixels from the theme's actionBarSize attribute, or -1 when
     * the theme does not define it.
     */
    public int getActionBarSize() {
        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        // tv.data is 0 here, so the attribute is read from the activity theme
        int[] attrs = new int[] { androidx.appcompat.R.attr.actionBarSize };
        TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attrs);

        // Get actionBarHeight
        int actionBarHeight = ta.getDimensionPixelSize(0, -1);
        // The TypedArray goes back to the system after recycle, so it is read before this line and
        // never after.
        ta.recycle();

        return actionBarHeight;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both side panels are hidden for this screen; the toolbar is only reset when this
        // fragment is not a tab inside TabParentFragment.
        activity.setPrimaryPanelVisibility(View.GONE);
        activity.setSecondaryPanelVisibility(View.GONE);
        if (!(getParentFragment() instanceof TabParentFragment)) {
            activity.resetToolbar();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a MainActivity, or the cast throws; the activity field is used later
        // for the toolbar and the action bar.
        this.activity = (MainActivity) getActivity();
        this.applicationContext = (ApplicationContext) activity.getApplicationContext();

        // Callback for tweet actions; toggles between the list and the empty view
        tweetCallback = new Callback<Tweet>() {
            @Override
            public void failure(TwitterException e) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }

            @Override
            public void success(Result<Tweet> result) {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        };

        // Without this flag the framework would not call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.twitter_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.twitter, null);
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh only runs once the task has built an adapter; before that, or after a failed
        // load, the item does nothing here.
        if (item.getItemId() == R.id.menu_refresh && adapter != null) {
            adapter.refresh(new Callback<TimelineResult<Tweet>>() {
                @Override
                public void failure(TwitterException e) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                @Override
                public void success(Result<TimelineResult<Tweet>> result) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            });
        }

        // The superclass result is returned even after a refresh is started.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // An UP scroll hides the toolbar and the player bar, and a DOWN scroll shows them again.
        // The isToolbarShown checks skip calls that would not change anything, and any other state
        // leaves both untouched.
        if (scrollState == ScrollState.UP) {
            if (activity.isToolbarShown()) {
                activity.hideToolbar(null);
                applicationContext.mediaManager.hidePlayerBar();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!activity.isToolbarShown()) {
                activity.showToolbar(null);
                applicationContext.mediaManager.showPlayerBar();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any exception during setup, such as missing arguments or an unknown module, is logged
        // and stops the remaining wiring at that point.
        try {
            // Get argument
            Bundle data = this.getArguments();
            moduleId = data.getLong("ModuleId");
            module = applicationContext.articleStore.getModule(moduleId);

            // Set action bar title
            ActionBar actionBar = activity.getSupportActionBar();
            SpannableString s = new SpannableString(TitleUtils.resolveTitle(applicationContext, module.getName()));
            // The title is drawn in a color that contrasts with the theme's action bar background,
            // which Color.parseColor reads from its string form.
            s.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(applicationContext.themeManager.getThemeMetadata().ActionBarBgColor))), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);

            // Get metadata
            twitterMetadata = applicationContext.metadata.getTwitterMetadata(module.getGuid());

            // Initialize view
            final MultiSwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.swipe_container);
            progressBar = getView().findViewById(R.id.progress);
            emptyView = getView().findViewById(R.id.empty);
            listView = getView().findViewById(android.R.id.list);
            listView.setScrollViewCallbacks(this);
            listView.setVerticalFadingEdgeEnabled(false);

            // onPostExecute runs on the main thread only after this method returns, so the header
            // below is always added before setAdapter is called.
            new TimelineLoadTask().execute();

            // Add a dummy view
            View headerView = new View(getActivity());
            // The spacer is the action bar height plus 2dp. For example, with a 168 px bar and 2dp
            // converting to 6 px, the first row starts 174 px down, below the overlaid toolbar.
            headerView.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, getActionBarSize() + DisplayUtils.dpToPx(applicationContext, 2.0f)));

            // Make dummy view height = actionBarSize
            headerView.setMinimumHeight(getActionBarSize());
            headerView.setClickable(true);
            listView.addHeaderView(headerView);

            // Item Click
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Toast.makeText(getActivity(), "Click", Toast.LENGTH_LONG).show();
                }
            });

            // Swipe Refresh
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // With no adapter yet, because the task is still running or failed, the
                    // spinner is stopped at once instead of spinning forever.
                    if (adapter == null) {
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    // Both refresh outcomes turn the spinner off, so it cannot stay on after a
                    // failure.
                    swipeRefreshLayout.setRefreshing(true);
                    adapter.refresh(new Callback<TimelineResult<Tweet>>() {
                        @Override
                        public void failure(TwitterException e) {
                            swipeRefreshLayout.setRefreshing(false);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void success(Result<TimelineResult<Tweet>> result) {
                            swipeRefreshLayout.setRefreshing(false);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                    });
                }
            });
            // Color
            swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // Position
            int swipeRefreshOffsetTop = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
            int swipeRefreshOffsetBottom = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
            int abSize = getActionBarSize();
            // The progress indicator is pushed below the action bar. For example, with a 168 px
            // bar and a 20 px start margin it starts at 188 px; false disables the scale
            // animation.
            swipeRefreshLayout.setProgressViewOffset(false, abSize + swipeRefreshOffsetTop, abSize + swipeRefreshOffsetBottom);
            // Swipeable children
            swipeRefreshLayout.setSwipeableChildren(android.R.id.list, R.id.empty);
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * tweetCallback is shared by all four adapter variants as their action callback.
     */
    public Callback<Tweet> tweetCallback;

    /**
     * doInBackground builds the adapter off the main thread, while onPreExecute and onPostExecute
     * run on the main thread and touch the views.
     */
    public class TimelineLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // The SDK is initialized on every run with the module's own consumer key and
                // secret, and logging is limited to error level.
                TwitterAuthConfig twitterAuthConfig = new TwitterAuthConfig(twitterMetadata.ConsumerKey, twitterMetadata.ConsumerSecret);
                Twitter.initialize(new TwitterConfig.Builder(applicationContext).logger(new DefaultLogger(Log.ERROR)).twitterAuthConfig(twitterAuthConfig).debug(false).build());

                // TimelineType picks the timeline kind. An unmatched value, or any exception,
                // leaves adapter null, which onPostExecute reports with a toast.
                if (twitterMetadata.TimelineType.equals("User")) {
                    // For a User timeline, TimelineTypeValue1 is the screen name, fetched up to
                    // 200 tweets per request.
                    UserTimeline userTimeline = new UserTimeline.Builder().screenName(twitterMetadata.TimelineTypeValue1).maxItemsPerRequest(200).build();
                    if (applicationContext.themeManager.isDarkTheme()) {
                        // The dark or light tweet style follows the app theme; the four branches
                        // differ only in the timeline they pass.
                        adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(userTimeline).setViewStyle(R.style.tw__TweetDarkStyle).setOnActionCallback(tweetCallback).build();
                    } else {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(userTimeline).setViewStyle(R.style.tw__TweetLightStyle).setOnActionCallback(tweetCallback).build();
                    }
                } else if (twitterMetadata.TimelineType.equals("Search")) {
                    // For a Search timeline, TimelineTypeValue1 is the query string.
                    SearchTimeline searchTimeline = new SearchTimeline.Builder().query(twitterMetadata.TimelineTypeValue1).build();
                    if (applicationContext.themeManager.isDarkTheme()) {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(searchTimeline).setViewStyle(R.style.tw__TweetDarkStyle).setOnActionCallback(tweetCallback).build();
                    } else {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(searchTimeline).setViewStyle(R.style.tw__TweetLightStyle).setOnActionCallback(tweetCallback).build();
                    }
                } else if (twitterMetadata.TimelineType.equals("Collection")) {
                    // For a Collection timeline, TimelineTypeValue1 must parse as a long id; a
                    // NumberFormatException is caught below and leaves adapter null.
                    CollectionTimeline collectionTimeline = new CollectionTimeline.Builder().id(Long.parseLong(twitterMetadata.TimelineTypeValue1)).build();
                    if (applicationContext.themeManager.isDarkTheme()) {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(collectionTimeline).setViewStyle(R.style.tw__TweetDarkStyle).setOnActionCallback(tweetCallback).build();
                    } else {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(collectionTimeline).setViewStyle(R.style.tw__TweetLightStyle).setOnActionCallback(tweetCallback).build();
                    }
                } else if (twitterMetadata.TimelineType.equals("List")) {
                    // For a List timeline, TimelineTypeValue2 is the list slug and
                    // TimelineTypeValue1 is the owner's screen name, matching the slug-then-owner
                    // parameter order.
                    TwitterListTimeline listTimeline = new TwitterListTimeline.Builder().slugWithOwnerScreenName(twitterMetadata.TimelineTypeValue2, twitterMetadata.TimelineTypeValue1).build();
                    if (applicationContext.themeManager.isDarkTheme()) {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(listTimeline).setViewStyle(R.style.tw__TweetDarkStyle).setOnActionCallback(tweetCallback).build();
                    } else {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(listTimeline).setViewStyle(R.style.tw__TweetLightStyle).setOnActionCallback(tweetCallback).build();
                    }
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            try {
                // The fragment may be detached by the time loading finishes, and its views and
                // getString are then skipped.
                if (!isAdded())
                    return;

                if (adapter != null) {
                    listView.setAdapter(adapter);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }

                // The progress bar is hidden whether or not an adapter was built.
                progressBar.setVisibility(View.GONE);
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

        @Override
        public void onPreExecute() {
            // This relies on onViewCreated having looked up progressBar before it called execute.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressUpdate(Void... voids) {

        }

    }
}
