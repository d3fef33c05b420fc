/*
 * Shows a forum module's statistics as a themed card with one row per count, or an empty view when
 * there is nothing to show. onCreate stores the application context, which onCreateView uses to
 * pick a dark or light layout. onActivityCreated reads the module id, looks up the module and
 * starts a LoadStatisticsTask. The task shows the progress bar and fetches the statistics off the
 * UI thread. On the UI thread it turns each non-null count into a formatted row on a
 * StatisticsCard, then fades out the progress bar. The refresh menu item and an activity result
 * with request code 111 start the same task again.
 */
package app.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.health.tv.malayalam.R;

import app.feed.common.BackgroundTask;
import app.feed.common.MenuUtils;
import app.core.model.StatisticEntry;
import app.core.model.forum.ForumModule;
import app.core.model.forum.StatisticsData;
import app.core.service.ServiceResult;
import app.feed.util.AppLog;
import app.core.util.ColorUtils;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ForumStatisticsFragment extends Fragment {
    /**
     * Assigned in onCreate and read by every later callback and inner class, so onCreate must run
     * before any of them.
     */
    public ApplicationContext appContext;
    /**
     * Read from the "ARG_MODULE_ID" argument; Bundle.getLong gives 0 when the key is absent.
     */
    public long moduleId;
    /**
     * Looked up once in onActivityCreated; doInBackground dereferences it without a null check.
     */
    public ForumModule forumModule;
    /**
     * The most recently started load; the refresh item checks its status so that two loads never
     * run at once.
     */
    public LoadStatisticsTask loadTask;

    /**
     * Reused across reloads; onPostExecute either attaches a first card or replaces the current
     * one.
     */
    public CardViewNative statisticsCard;
    public TextView emptyView;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments bundle.
        this.moduleId = getArguments().getLong("ARG_MODULE_ID");
        this.forumModule = this.appContext.forumManager.getModule(this.moduleId);

        // Statistics
        this.statisticsCard = getActivity().findViewById(
                R.id.card_statistics_stats);
        // The card and the empty view both start hidden; onPostExecute decides which one becomes
        // visible.
        this.statisticsCard.setVisibility(View.GONE);
        this.emptyView = this.getActivity().findViewById(
                R.id.empty);
        this.emptyView.setVisibility(View.GONE);

        this.loadTask = new LoadStatisticsTask();
        this.loadTask.execute();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 111 reloads, whatever the result code. Unlike refresh, it starts a new
        // task without checking whether one is still running.
        if (requestCode == 111) {
            this.loadTask = new LoadStatisticsTask();
            this.loadTask.execute();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        // Tint the refresh icon to suit the action bar colour
        try {
            final MenuItem refresh = menu.findItem(R.id.menu_refresh);

            // A white contrast colour means the action bar background is dark, so the icon is
            // tinted white; otherwise it is tinted grey600. Both branches set the same drawable.
            if (ColorUtils.getContrastColor(this.appContext.themeManager.getThemeMetadata().ActionBarBgColor) == Color.WHITE) {
                refresh.setIcon(R.drawable.refresh);
                MenuUtils.tintMenuIcon(this.appContext, refresh, R.color.white);
            } else {
                refresh.setIcon(R.drawable.refresh);
                MenuUtils.tintMenuIcon(this.appContext, refresh, R.color.grey600);
            }
        } catch (final Exception e) {
            // An exception while tinting is logged and swallowed, so the inflated menu still
            // appears, only untinted.
            AppLog.error(e);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View root = null;

        // The layout follows the current theme. Inflating with a null parent means the root's
        // layout params from XML are not applied against the container.
        if (this.appContext.themeManager.isDarkTheme()) {
            root = inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            root = inflater.inflate(R.layout.forum_statistics_light, null);
        }

        return root;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new task starts only when there is none yet or the last one has FINISHED. A
                // tap while a load is pending is ignored.
                if (this.loadTask == null || this.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    this.loadTask = new LoadStatisticsTask();
                    this.loadTask.execute();
                }
                break;
        }

        // The super result is returned even after handling refresh, so the tap is not reported as
        // consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the options menu is shown again whenever the fragment comes
        // back.
        this.setMenuVisibility(true);
    }

    // Fade out progress
    public final void fadeOutProgress() {
        try {
            // When the view is gone, for example after detach, this does nothing instead of
            // throwing.
            if (this.getView() != null) {
                final ProgressBar progress = this.getView().findViewById(R.id.progress);

                // Animation
                final Animation fadeout = AnimationUtils.loadAnimation(this.getActivity(),
                        R.anim.fade_out_fast);
                // Once the animation ends, the listener sets the bar to GONE; otherwise it would
                // be drawn again.
                fadeout.setAnimationListener(new ProgressFadeListener(progress));
                progress.startAnimation(fadeout);
            }
        } catch (final Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Results are passed as a ServiceResult.Result; a null result stands for an exception during
     * loading, and onPostExecute handles it as a failure.
     */
    public class LoadStatisticsTask extends BackgroundTask<Void, Void, ServiceResult.Result<StatisticsData>> {
        @Override
        public void onPreExecute() {
            // Runs before doInBackground, so the bar is visible for the whole load.
            showProgress();
        }

        @Override
        public ServiceResult.Result<StatisticsData> doInBackground(final Void... params) {
            try {
                // Forum info is set up on the background thread before statistics are fetched.
                // This requires forumModule (the module looked up in onActivityCreated) to be
                // non-null.
                if (ForumStatisticsFragment.this.forumModule.forumInfo == null) {
                    ForumStatisticsFragment.this.appContext.forumManager
                            .initForum(ForumStatisticsFragment.this.moduleId);
                }
                return ForumStatisticsFragment.this.appContext.forumManager
                        .getStatistics(ForumStatisticsFragment.this.moduleId);
            } catch (final Exception ex) {
                // Every exception from init or fetch is logged and turned into a null result, so
                // the failure branch in onPostExecute handles it.
                AppLog.error(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(final ServiceResult.Result<StatisticsData> result) {
            // If the fragment was detached while loading, the result is dropped and no views are
            // touched, including the progress bar.
            if (!ForumStatisticsFragment.this.isAdded()) {
                return;
            }

            // Any of three failures shows the empty view: a null result, success false, or no
            // data. A toast appears only when the result carries a non-empty message.
            if (result == null || !result.success || result.data == null) {
                ForumStatisticsFragment.this.statisticsCard.setVisibility(View.GONE);
                ForumStatisticsFragment.this.emptyView.setVisibility(View.VISIBLE);

                if (result != null && result.message != null && result.message.length() > 0) {
                    Toast.makeText(ForumStatisticsFragment.this.getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            } else { // Good to go
                // Default-locale DecimalFormat adds grouping; in an English locale 12345 becomes
                // "12,345".
                final DecimalFormat df = new DecimalFormat();
                final List<StatisticEntry> entries = new ArrayList<StatisticEntry>();

                // Total Threads
                if (result.data.totalThreads != null) {
                    final StatisticEntry item = new StatisticEntry();
                    item.label = ForumStatisticsFragment.this.getString(R.string.total_threads);
                    item.value = df.format(result.data.totalThreads);
                    entries.add(item);
                }

                // Total Posts
                if (result.data.totalPosts != null) {
                    final StatisticEntry item = new StatisticEntry();
                    item.label = ForumStatisticsFragment.this.getString(R.string.total_posts);
                    item.value = df.format(result.data.totalPosts);
                    entries.add(item);
                }

                // Total Members
                if (result.data.totalMembers != null) {
                    final StatisticEntry item = new StatisticEntry();
                    item.label = ForumStatisticsFragment.this.getString(R.string.total_members);
                    item.value = df.format(result.data.totalMembers);
                    entries.add(item);
                }

                // Active Members
                if (result.data.activeMembers != null) {
                    final StatisticEntry item = new StatisticEntry();
                    item.label = ForumStatisticsFragment.this.getString(R.string.active_members);
                    item.value = df.format(result.data.activeMembers);
                    entries.add(item);
                }

                // Total Online
                if (result.data.totalOnline != null) {
                    final StatisticEntry item = new StatisticEntry();
                    item.label = ForumStatisticsFragment.this.getString(R.string.total_online);
                    item.value = df.format(result.data.totalOnline);
                    entries.add(item);
                }

                // Guest Online
                if (result.data.guestOnline != null) {
                    final StatisticEntry item = new StatisticEntry();
                    item.label = ForumStatisticsFragment.this.getString(R.string.guest_online);
                    item.value = df.format(result.data.guestOnline);
                    entries.add(item);
                }

                // When all six counts are null, the list is empty and the empty view shows instead
                // of a card with no rows.
                if (entries.size() > 0) {
                    final StatisticsCard card = new StatisticsCard(ForumStatisticsFragment.this.appContext);
                    card.setEntries(entries);

                    // The first load attaches the card with setCard. Later loads, from refresh or
                    // onActivityResult, pass the new card to replaceCard on the same view.
                    if (ForumStatisticsFragment.this.statisticsCard.getCard() == null) {
                        ForumStatisticsFragment.this.statisticsCard.setCard(card);
                    } else {
                        ForumStatisticsFragment.this.statisticsCard.replaceCard(card);
                    }

                    ForumStatisticsFragment.this.statisticsCard.setVisibility(View.VISIBLE);
                    ForumStatisticsFragment.this.emptyView.setVisibility(View.GONE);
                } else {
                    ForumStatisticsFragment.this.statisticsCard.setVisibility(View.GONE);
                    ForumStatisticsFragment.this.emptyView.setVisibility(View.VISIBLE);
                }
            }

            // Reached on both success and failure, so the progress bar always fades after an
            // attached result.
            ForumStatisticsFragment.this.fadeOutProgress();
        }

        @Override
        public void onProgressUpdate(final Void... values) {
        }
    }

    /**
     * Builds its rows from the entries field. setEntries has to be used to fill it before the card
     * is built, because initChildren iterates it without a null check.
     */
    public class StatisticsCard extends CardWithList {
        public List<ListObject> rows;
        public List<StatisticEntry> entries;

        public StatisticsCard(final Context context) {
            // Init a normal card
            super(context);
        }

        @Override
        public CardHeader initCardHeader() {
            // The title comes from a string resource; the icon and title are bound later in
            // setupInnerViewElements.
            final HeaderCard header = new HeaderCard(this.getContext());
            header.setTitle(ForumStatisticsFragment.this.getString(R.string.statistics));

            return header;
        }

        public void setEntries(final List<StatisticEntry> entries) {
            // The field is set before init is called, so initChildren sees the new list.
            this.entries = entries;
            this.init();
        }

        @Override
        public List<ListObject> initChildren() {
            // A new list on each call, so rows from an earlier build are not kept.
            this.rows = new ArrayList<ListObject>();

            // One row per statistic entry
            for (final StatisticEntry entry : this.entries) {
                StatisticRow row;
                row = new StatisticRow(this);
                row.label = entry.label;
                row.value = entry.value;
                // Every row uses the same icon; only the label and value differ.
                row.iconResId = R.drawable.label_variant_outline;
                this.rows.add(row);
            }

            return this.rows;

        }

        // Card header
        public class HeaderCard extends CardHeader {
            public String imageUrl;

            /**
             * Constructor with a custom inner layout
             */
            public HeaderCard(final Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(final ViewGroup parent, final View view) {

                if (view != null) {
                    // Set Image View
                    final SimpleDraweeView header = view
                            .findViewById(R.id.card_header_ico);
                    if (header != null) {
                        // A null or empty imageUrl hides the icon. Otherwise Fresco loads it with
                        // animation autoplay off, passing the old controller so the view can reuse
                        // it.
                        if (TextUtils.isEmpty(this.imageUrl)) {
                            header.setVisibility(View.GONE);
                        } else {
                            try {
                                final Uri uri = Uri.parse(this.imageUrl);
                                final DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri).build()).setAutoPlayAnimations(false)
                                        .setOldController(header.getController()).build();
                                header.setController(controller);
                            } catch (final Exception ex) {
                                AppLog.error(ex);
                            }
                        }
                    }

                    // Set Title
                    final TextView title = view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle holds the value passed to setTitle in initCardHeader.
                        title.setText(mTitle);
                        // Title colour follows the theme, to match the dark or light layout picked
                        // elsewhere.
                        if (ForumStatisticsFragment.this.appContext.themeManager.isDarkTheme()) {
                            title.setTextColor(ForumStatisticsFragment.this.appContext
                                    .getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(ForumStatisticsFragment.this.appContext
                                    .getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        @Override
        public void initCard() {
        }

        @Override
        public View setupChildView(final int position, final ListObject object, final View convertView,
                      final ViewGroup parent) {
            // Get access to the views of the inner layout of list elements
            TextView listTitle = convertView.findViewById(R.id.row_label);
            TextView listSubTitle = convertView.findViewById(R.id.row_value);
            ImageView listIcon = convertView.findViewById(R.id.icon);

            // Every child on this card is a StatisticRow, so the cast holds for lists built by
            // initChildren.
            final StatisticRow item = (StatisticRow) object;

            // Set values
            listTitle.setText(item.label);
            // Values over 20 characters keep their first 19 and get "..." added. A 25-character
            // value shows as 22 characters, while a value of exactly 20 shows whole. Tapping the
            // row shows the full value.
            if (item.value.length() > 20) {
                listSubTitle.setText(item.value.substring(0, 19) + "...");
            } else {
                listSubTitle.setText(item.value);
            }

            listIcon.setImageResource(item.iconResId);
            // The icon takes the value's text colour, so it follows whichever themed item layout
            // was inflated.
            listIcon.setColorFilter(listSubTitle.getCurrentTextColor());

            return convertView;
        }

        @Override
        public int getChildLayoutId() {
            // Picks the row layout from the same dark or light theme check as the fragment layout.
            if (ForumStatisticsFragment.this.appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        // Card items in the list
        public class StatisticRow extends DefaultListObject {
            public String label;
            public String value;
            public int iconResId;


            public StatisticRow(final Card parentCard) {
                super(parentCard);
                // The listener is attached when each row is built, so every row responds to taps
                // without further setup.
                this.setupClickListener();
            }

            public final void setupClickListener() {
                // On ClickListener
                this.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(final LinearListView parent, final View view,
                                   final int position, final ListObject object) {
                        // The listener is called with the tapped row, so the cast is valid; it
                        // toasts the full, untruncated value.
                        final StatisticRow tmp = (StatisticRow) object;

                        // Show message
                        Toast.makeText(ForumStatisticsFragment.this.appContext, tmp.value,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    // Hides the progress bar once the fade-out ends
    public class ProgressFadeListener implements Animation.AnimationListener {
        /**
         * The bar that this listener hides once its fade-out finishes.
         */
        public ProgressBar progressBar;

        public ProgressFadeListener(final ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            // Without this, the bar would be drawn again when the fade-out ends, because it would
            // still be VISIBLE.
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {

        }

        @Override
        public void onAnimationStart(final Animation animation) {
        }
    }

    /**
     * Called from onPreExecute. If the view does not exist yet, getView() returns null and the
     * exception is logged, so the load still goes ahead without a visible bar.
     */
    public final void showProgress() {
        try {
            // Show progress
            final ProgressBar progress = this.getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (final Exception ex) {
            AppLog.error(ex);
        }
    }
}
