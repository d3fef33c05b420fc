/*
 * Shows one forum module's account screen as two cards, one with account actions and one with
 * forum-wide links. onActivityCreated reads the module id, looks up the module into the shared
 * account field, hides both card views and starts LoadAccountTask. That task loads config and user
 * off the UI thread, then rebuilds both cards and fades out the progress bar. The refresh item and
 * request code 111 rerun the same task, and submitted search queries go to a search screen. Row
 * taps start the matching activity with the module id, and sign-out clears stored credentials and
 * runs LogoutTask.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.health.tv.malayalam.R;

import app.core.model.forum.ForumModule;
import app.feed.util.AppLog;
import app.core.util.ColorUtils;
import app.feed.common.BackgroundTask;
import app.feed.common.MenuUtils;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the SearchView's query and close listener, so setupSearchView can register this instance
 * for both callbacks.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Read from the ARG_MODULE_ID argument and passed on as ARG_MODULE_ID in every intent this
     * screen starts.
     */
    public long moduleId;
    /**
     * Set in onCreate, before onCreateView reads the theme from it; it supplies the theme manager,
     * forum manager and preferences used throughout.
     */
    public ApplicationContext appContext;
    /**
     * Holds the AccountCard; kept GONE until the first load's onPostExecute attaches a card and
     * shows it.
     */
    public CardViewNative accountCard;
    /**
     * Holds the ForumMenuCard, shown and hidden together with accountCard.
     */
    public CardViewNative forumCard;
    /**
     * The most recently started load; the refresh item reads its status so that a tap made while a
     * load is running does not start a second one.
     */
    public LoadAccountTask loadTask;
    /**
     * The module looked up by moduleId; the cards, the menu and the load task read sign-in state,
     * user, config and feature flags from it.
     */
    public ForumModule account;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit checks it before
     * collapsing.
     */
    public MenuItem searchMenuItem = null;
    public SearchView searchView;

    public ForumAccountFragment() {
    }

    /**
     * setHasOptionsMenu makes the host call onCreateOptionsMenu and onOptionsItemSelected for this
     * fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Both layouts must contain card_account, card_forum and progress, which onActivityCreated and
     * the progress methods look up by id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (appContext.themeManager.isDarkTheme()) {
            // Inflated with no parent, so the root's layout attributes are not resolved against
            // container.
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    /**
     * Builds the menu from forum_browse_option_menu, which must hold menu_refresh and menu_search.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        // Any exception in the lookups below is logged and leaves the items as inflated; account
        // is only assigned in onActivityCreated, so this block reads it assuming that has already
        // run.
        try {
            MenuItem menuItemRefresh = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);

            // Search is offered only under MainActivity, and only when guests may search or the
            // user is signed in; in the hidden case the refresh icon keeps its inflated drawable
            // and tint.
            if ((account.isGuestSearchEnabled() || account.isSignedIn()) && (getActivity() instanceof MainActivity)) {
                searchMenuItem.setVisible(true);

                // The menu item's action view must be the androidx SearchView class, or this cast
                // throws and the exception is logged.
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();

                // Both icons are tinted white when white contrasts with the action bar colour, and
                // grey600 otherwise.
                if (ColorUtils.getContrastColor(appContext.themeManager.getThemeMetadata().ActionBarBgColor) == Color.WHITE) {
                    menuItemRefresh.setIcon(R.drawable.refresh);
                    MenuUtils.tintMenuIcon(appContext, menuItemRefresh, R.color.white);

                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuUtils.tintMenuIcon(appContext, searchMenuItem, R.color.white);
                } else {
                    menuItemRefresh.setIcon(R.drawable.refresh);
                    MenuUtils.tintMenuIcon(appContext, menuItemRefresh, R.color.grey600);

                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuUtils.tintMenuIcon(appContext, searchMenuItem, R.color.grey600);
                }
            } else {
                searchMenuItem.setVisible(false);
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * account must be assigned before LoadAccountTask starts, because both doInBackground and the
     * card builders read it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bundle.getLong returns 0 when the key is absent, so a missing argument yields module id
        // 0.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        account = appContext.forumManager.getModule(moduleId);

        // Both card views start hidden so nothing shows before the first load finishes and
        // onPostExecute makes them visible.
        accountCard = getView().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);

        forumCard = getView().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);


        // A load starts each time the hosting activity is created, with no check for an earlier
        // task.
        loadTask = new LoadAccountTask();
        loadTask.execute();

    }

    /**
     * Only the refresh item is handled here; every item, refresh included, still goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // A new task starts only when none exists or the previous one reports FINISHED; taps
            // made during a load are ignored.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new LoadAccountTask();
                loadTask.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only request code 111 is handled; it starts a new load without checking whether one is
     * running, and any other code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 111:
                loadTask = new LoadAccountTask();
                loadTask.execute();
                break;
        }
    }

    /**
     * Makes this fragment's menu items visible again each time it resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    /**
     * Called from LoadAccountTask.onPreExecute; if the view is not yet created, findViewById
     * throws and the error is logged.
     */
    public final void showProgress() {
        try {
            ProgressBar progress = getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Checks getView for null because it runs from onPostExecute, after the view may already be
     * gone.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {

                ProgressBar progress = getView().findViewById(R.id.progress);

                Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // The bar stays visible while the fade runs, and FadeOutListener sets it GONE when
                // the animation ends.
                animFadeOut.setAnimationListener(new FadeOutListener(progress));

                progress.startAnimation(animFadeOut);
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Expects searchView to be set already; onCreateOptionsMenu assigns it just before calling
     * this method.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            // Assumes current activity is the searchable activity
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            // Searchable info is looked up for the host activity's component, and the system
            // service is taken from the application context.
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            // Registers this fragment for query submit and close events, handled by
            // onQueryTextSubmit and onClose.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);

        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Returning false leaves text changes to the SearchView's default handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Returning true marks the submit as handled, so SearchView does not launch its own search
     * intent; the query is passed unchanged to ForumSearchActivity with the module id.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        // Started from the application context, not the activity.
        appContext.startActivity(intent);

        // Collapsing turns the expanded search field back into the menu icon once the query has
        // been handed off.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    /**
     * Returning false lets SearchView clear and iconify itself as it normally would.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Card listing the account actions. Its items depend on sign-in state and the module's feature
     * flags at the moment initChildren() runs.
     */
    public class AccountCard extends CardWithList {
        /**
         * Replaced with a new list on each initChildren call, so it only holds the rows of the
         * latest build.
         */
        public List<ListObject> items;

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // The row layout follows the theme, and setupChildView() expects row_label, row_value
            // and icon views in it.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }

        }

        /**
         * Left empty; this card's content comes from initCardHeader and initChildren.
         */
        @Override
        public void initCard() {

        }

        /**
         * The user name is the title only when signed in with a non-empty name; otherwise the
         * generic account string is used and avatarUrl stays null, so the header shows the default
         * avatar.
         */
        @Override
        public CardHeader initCardHeader() {
            AccountCardHeader header = new AccountCardHeader(getContext());

            if (account.isSignedIn() && !TextUtils.isEmpty(account.user.userName)) {
                header.setTitle(account.user.userName);
                header.avatarUrl = account.user.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }

            return header;
        }

        /**
         * Adds rows in display order from sign-in state and flags. Example: signed out with
         * sign-up enabled gives SIGNIN then SIGNUP; signed in with messages but not conversations
         * gives MESSAGE, PROFILE, SIGNOUT. Each key must match a branch in bindClickHandler.
         */
        @Override
        public List<ListObject> initChildren() {
            items = new ArrayList<ListObject>();

            if (!account.isSignedIn()) {
                AccountMenuItem menuItem = new AccountMenuItem(this);
                menuItem.title = getString(R.string.sign_in);
                menuItem.key = "SIGNIN";
                menuItem.iconRes = R.drawable.account_outline;
                items.add(menuItem);
            }

            if (!account.isSignedIn() && account.isSignUpEnabled()) {
                AccountMenuItem menuItem = new AccountMenuItem(this);
                menuItem.title = getString(R.string.sign_up);
                menuItem.key = "SIGNUP";
                menuItem.iconRes = R.drawable.account_outline;
                items.add(menuItem);
            }

            if (account.isSignedIn() && account.isMessageEnabled()) {
                AccountMenuItem menuItem = new AccountMenuItem(this);
                menuItem.title = getString(R.string.messages);
                menuItem.key = "MESSAGE";
                menuItem.iconRes = R.drawable.message_text_outline;
                items.add(menuItem);
            }

            if (account.isSignedIn() && account.isConversationEnabled()) {
                AccountMenuItem menuItem = new AccountMenuItem(this);
                menuItem.title = getString(R.string.conversations);
                menuItem.key = "CONVERSATION";
                menuItem.iconRes = R.drawable.message_text_outline;
                items.add(menuItem);
            }

            if (account.isSignedIn()) {
                AccountMenuItem menuItem = new AccountMenuItem(this);
                menuItem.title = getString(R.string.profile);
                menuItem.key = "PROFILE";
                menuItem.iconRes = R.drawable.account_outline;
                items.add(menuItem);
            }

            if (account.isSignedIn()) {
                AccountMenuItem menuItem = new AccountMenuItem(this);
                menuItem.title = getString(R.string.sign_out);
                menuItem.key = "SIGNOUT";
                menuItem.iconRes = R.drawable.logout_variant;
                items.add(menuItem);
            }

            return items;
        }

        /**
         * convertView is used as inflated from getChildLayoutId and is not null-checked, so that
         * layout must supply row_label, row_value and icon.
         */
        @Override
        public View setupChildView(int position, ListObject object, View convertView, ViewGroup parent) {
            TextView labelView = convertView.findViewById(R.id.row_label);
            TextView valueView = convertView.findViewById(R.id.row_value);
            ImageView imageViewIcon = convertView.findViewById(R.id.icon);

            AccountMenuItem menuItem = (AccountMenuItem) object;

            labelView.setText(menuItem.title);
            // subtitle is never assigned in this card, so TextView.setText(null) leaves the value
            // view empty.
            valueView.setText(menuItem.subtitle);
            imageViewIcon.setImageResource(menuItem.iconRes);
            // Tinting the icon with the value text colour makes it follow whichever theme row
            // layout was inflated.
            imageViewIcon.setColorFilter(valueView.getCurrentTextColor());

            return convertView;
        }

        /**
         * key picks the action when the row is tapped; title, subtitle and iconRes are only used
         * to draw the row.
         */
        public class AccountMenuItem extends DefaultListObject {
            public String key;
            public String title;
            public String subtitle;
            public int iconRes;

            /**
             * Binding in the constructor gives every item a click handler as soon as initChildren
             * creates it.
             */
            public AccountMenuItem(Card card) {
                super(card);
                bindClickHandler();
            }

            public final void bindClickHandler() {
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView listView, View v, int p, ListObject object) {
                        // Branches on the tapped object's key, cast to this item type.
                        AccountMenuItem item = (AccountMenuItem) object;

                        if (item.key.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("PROFILE")) {
                            // Sign-in state is checked again at tap time, since it can change
                            // after the card was built.
                            if (account.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                // The profile screen receives the signed-in user's name and id
                                // from account.user.
                                intent.putExtra("ARG_USER_NAME", account.user.userName);
                                intent.putExtra("ARG_USER_ID", account.user.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (item.key.equals("SIGNIN")) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Started through the host activity with request code 3, so the result
                            // goes to the activity's onActivityResult.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (item.key.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Also started through the host activity, with request code 7.
                            getActivity().startActivityForResult(intent, 7);
                        } else if (item.key.equals("SIGNOUT")) {
                            // Sign-out waits for confirmation; the negative button has no
                            // listener, so "no" only dismisses the dialog.
                            new MaterialAlertDialogBuilder(getActivity())
                                    // Set Icon
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    // Set Message
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    // Set Positive Button
                                    .setPositiveButton(getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog, int which) {
                                                    // Clearing the in-memory user and the stored user
                                                    // name and password first means a later
                                                    // LoadAccountTask finds user null and, if the
                                                    // manager is logged out, reads null credentials.
                                                    account.user = null;
                                                    appContext.preferences.setForumUserName(account, null);
                                                    appContext.preferences.setForumPassword(account, null);

                                                    // signOut and the manager reset run off the UI
                                                    // thread. The refreshModule call that follows, made
                                                    // when MainActivity hosts this screen, is made at
                                                    // once and does not wait for them.
                                                    new LogoutTask().execute();

                                                    if (getActivity() instanceof MainActivity) {
                                                        ((MainActivity) getActivity()).refreshModule(true, false, moduleId);
                                                    }
                                                }
                                            })

                                    // Set Negative Button
                                    .setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }

        /**
         * Header with an avatar image and a themed title; avatarUrl is set by initCardHeader only
         * for a signed-in user.
         */
        public class AccountCardHeader extends CardHeader {
            public String avatarUrl;

            public AccountCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup view, View convertView) {
                // Nothing is drawn when no view is supplied; the icon and title are each skipped
                // when their view is missing from the layout.
                if (convertView != null) {
                    SimpleDraweeView imageViewIcon = convertView.findViewById(R.id.card_header_ico);
                    if (imageViewIcon != null) {
                        try {
                            // A null or empty URL shows the bundled avatar matching the theme; any
                            // other value is parsed as a URI and loaded through Fresco.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.themeManager.isDarkTheme()) {
                                    // setOldController hands over the view's current controller
                                    // for reuse, and animated images are shown without playing.
                                    imageViewIcon.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(imageViewIcon.getController())
                                            .build());
                                } else {
                                    imageViewIcon.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(imageViewIcon.getController())
                                            .build());
                                }
                            } else {
                                imageViewIcon.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(imageViewIcon.getController())
                                        .build());
                            }

                        } catch (Exception e) {
                            // A failure while loading the image is logged, and the title below is
                            // still set.
                            AppLog.error(e);
                        }
                    }
                    TextView headerTitle = convertView.findViewById(R.id.card_header_title);
                    if (headerTitle != null) {
                        // Title set on this header through setTitle(...)
                        headerTitle.setText(mTitle);
                        // The title colour follows the theme, as the row layouts do.
                        if (appContext.themeManager.isDarkTheme()) {
                            headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }

        }
    }

    /**
     * Runs the network sign-out after the confirmation dialog has already cleared the local user
     * and credentials.
     */
    public class LogoutTask extends BackgroundTask<Void, Void, Void> {
        public boolean loaded;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // Signs out this module first, then resets the whole forum manager; loaded keeps the
            // sign-out result.
            loaded = appContext.forumManager.signOut(moduleId);
            appContext.forumManager.reset();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                // Does nothing after the fragment is detached; even when attached it makes no UI
                // change.
                if (!isAdded()) return;
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }
    }

    /**
     * Second card, holding forum-wide links, drawn with the same row layouts and header layout as
     * AccountCard.
     */
    public class ForumMenuCard extends CardWithList {
        public List<ListObject> items;

        public ForumMenuCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * Left empty; content comes from the header and children overrides.
         */
        @Override
        public void initCard() {

        }

        @Override
        public CardHeader initCardHeader() {
            ForumCardHeader header = new ForumCardHeader(getContext());
            // The title is fixed and avatarUrl is left unset.
            header.setTitle(getString(R.string.forum));
            return header;
        }

        /**
         * Adds PEOPLE, then STATISTICS, each only if its module flag is on. With both flags off
         * the list is empty, and onPostExecute still attaches and shows the card with only its
         * header.
         */
        @Override
        public List<ListObject> initChildren() {
            items = new ArrayList<ListObject>();

            if (getAccount(ForumAccountFragment.this).isPeopleEnabled()) {
                ForumMenuItem menuItem = new ForumMenuItem(this);
                menuItem.title = getString(R.string.people);
                menuItem.key = "PEOPLE";
                menuItem.iconRes = R.drawable.account_outline;
                items.add(menuItem);
            }

            if (getAccount(ForumAccountFragment.this).isStatisticsEnabled()) {
                ForumMenuItem menuItem = new ForumMenuItem(this);
                menuItem.title = getString(R.string.statistics);
                menuItem.key = "STATISTICS";
                menuItem.iconRes = R.drawable.label_variant_outline;
                items.add(menuItem);
            }

            return items;
        }

        /**
         * Same row binding as AccountCard.setupChildView: label from title, empty value, and an
         * icon tinted with the value text colour.
         */
        @Override
        public View setupChildView(int position, ListObject object, View convertView, ViewGroup parent) {
            TextView labelView = convertView.findViewById(R.id.row_label);
            TextView valueView = convertView.findViewById(R.id.row_value);
            ImageView imageViewIcon = convertView.findViewById(R.id.icon);

            ForumMenuItem menuItem = (ForumMenuItem) object;

            labelView.setText(menuItem.title);
            valueView.setText(menuItem.subtitle);
            imageViewIcon.setImageResource(menuItem.iconRes);
            imageViewIcon.setColorFilter(valueView.getCurrentTextColor());

            return convertView;
        }

        /**
         * Row model for this card; its click handler recognises only the STATISTICS and PEOPLE
         * keys.
         */
        public class ForumMenuItem extends DefaultListObject {
            public String key;
            public String title;
            public String subtitle;
            public int iconRes;

            public ForumMenuItem(Card card) {
                super(card);
                bindClickHandler();
            }

            public final void bindClickHandler() {
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView listView, View v, int p, ListObject object) {
                        // Each branch opens its screen with only the module id.
                        ForumMenuItem item = (ForumMenuItem) object;
                        if (item.key.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }

        /**
         * Same layout as AccountCardHeader, but with no default avatar, so the icon is hidden
         * unless avatarUrl is set.
         */
        public class ForumCardHeader extends CardHeader {
            public String avatarUrl;

            public ForumCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup view, View convertView) {
                if (convertView != null) {
                    SimpleDraweeView imageViewIcon = convertView.findViewById(R.id.card_header_ico);
                    if (imageViewIcon != null) {
                        try {
                            // initCardHeader() in ForumMenuCard leaves avatarUrl unset, so the
                            // icon is hidden on this card.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                imageViewIcon.setVisibility(View.GONE);
                            } else {
                                imageViewIcon.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(imageViewIcon.getController())
                                        .build());
                            }

                        } catch (Exception e) {
                            AppLog.error(e);
                        }
                    }
                    // The title text and theme colour are applied exactly as in AccountCardHeader.
                    TextView headerTitle = convertView.findViewById(R.id.card_header_title);
                    if (headerTitle != null) {
                        // Title set on this header through setTitle(...)
                        headerTitle.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }

        }

    }

    /**
     * A view animation only changes how the bar is drawn while it runs, so setting GONE at the end
     * is what keeps the bar hidden afterwards.
     */
    public class FadeOutListener implements Animation.AnimationListener {
        public ProgressBar bar;

        public FadeOutListener(ProgressBar bar) {
            this.bar = bar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            bar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Each run shows the progress bar, fills in missing config and user data in the background,
     * then rebuilds both cards on the UI thread.
     */
    public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            showProgressBar(ForumAccountFragment.this);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Config is loaded only while the module has none, so later runs skip it.
                if (getAccount(ForumAccountFragment.this).config == null) {
                    appContext.forumManager.loadForumConfig(moduleId);
                }
                // When no user is loaded, the task signs in with the stored credentials (only if
                // the manager is not logged in) and then loads the user for this module.
                if (getAccount(ForumAccountFragment.this).user == null) {
                    if (!appContext.forumManager.isLoggedIn()) {
                        String username = appContext.preferences.getForumUserName(getAccount(ForumAccountFragment.this));
                        String password = appContext.preferences.getForumPassword(getAccount(ForumAccountFragment.this));
                        appContext.forumManager.signIn(username, password);
                    }
                    appContext.forumManager.loadUser(moduleId);
                }
            } catch (Exception ex) {
                // Any failure is logged and gives false; onPostExecute does not read the result,
                // so the cards are rebuilt either way.
                AppLog.error(ex);
                return false;
            }
            return true;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                // Stops when the fragment is no longer attached, before anything touches views or
                // getString.
                if (!ForumAccountFragment.this.isAdded()) return;
            } catch (Exception ex) {
                AppLog.error(ex);
            }

            // A new card is built on each load so its rows reflect the sign-in state and flags at
            // this moment; init() runs before the card is attached.
            AccountCard accountCardView = new AccountCard(appContext);
            accountCardView.init();

            // The first load attaches the card with setCard. Later loads, such as a refresh or
            // result 111, find a card already there and go through replaceCard(...) instead.
            if (getAccountCard(ForumAccountFragment.this).getCard() == null) {
                getAccountCard(ForumAccountFragment.this).setCard(accountCardView);
            } else {
                getAccountCard(ForumAccountFragment.this).replaceCard(accountCardView);
            }
            // Made visible only here, after a card is attached; onActivityCreated hid it.
            getAccountCard(ForumAccountFragment.this).setVisibility(View.VISIBLE);

            ForumMenuCard forumMenuCardView = new ForumMenuCard(appContext);
            forumMenuCardView.init();

            // Same attach-or-replace step as for the account card.
            if (getForumCard(ForumAccountFragment.this).getCard() == null) {
                getForumCard(ForumAccountFragment.this).setCard(forumMenuCardView);
            } else {
                getForumCard(ForumAccountFragment.this).replaceCard(forumMenuCardView);
            }
            getForumCard(ForumAccountFragment.this).setVisibility(View.VISIBLE);

            // Fades the bar after both cards are shown; fadeOutProgress checks getView for null.
            fadeOutProgressBar(ForumAccountFragment.this);
        }

    }

    /**
     * The static helpers below give the inner task and card classes access to the instance passed
     * as ForumAccountFragment.this, forwarding to its methods and fields.
     */
    public static void showProgressBar(ForumAccountFragment fragment) {
        fragment.showProgress();
    }

    public static void fadeOutProgressBar(ForumAccountFragment fragment) {
        fragment.fadeOutProgress();
    }

    public static ForumModule getAccount(ForumAccountFragment fragment) {
        return fragment.account;
    }

    public static CardViewNative getAccountCard(ForumAccountFragment fragment) {
        return fragment.accountCard;
    }

    public static CardViewNative getForumCard(ForumAccountFragment fragment) {
        return fragment.forumCard;
    }

}
