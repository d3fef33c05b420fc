/*
 * Tests the forum module, id 5, against the stub forum server. It covers the Account tab's guest
 * and member cards, sign-in, sign-out, the People and Statistics rows, search, the conversation
 * box with paging, refresh and a new conversation, and the Forums and Topics tabs. openAccount
 * stores or clears the credentials before opening the forum, so the card loads signed in or as a
 * guest. Started screens are checked by their intent and then built with Robolectric from that
 * intent, and results are handed back with receiveResult, as the system would. Tests that remove
 * stub data put it back in a finally block, because ForumServer.data is shared by later tests.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.health.tv.malayalam.R;

import app.core.model.forum.ForumModule;
import app.forum.account.ForumAccountFragment;
import app.forum.account.ForumBrowseFragment;
import app.forum.account.ForumConversationBoxFragment;
import app.forum.account.ForumStatisticsFragment;
import app.forum.account.ForumTopicFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.ForumServer;

public class ForumTest extends AppTestBase {
    /**
     * Labels of the account card's rows, in screen order, for a guest and for a signed-in member.
     */
    private static final List<String> GUEST = Arrays.asList("Sign in", "Sign up");
    private static final List<String> MEMBER = Arrays.asList("Messages", "Conversations", "Profile", "Sign out");

    @Test
    public void guestCardOpensSignInAndSignUp() {
        ForumAccountFragment account = openAccount(null, null);
        assertEquals(GUEST, labels(account.accountCard));
        // Sign in is started for result with request code 3, and sign up with 7.
        assertStartedForResult(ForumSignInActivity.class, 3, click(account.accountCard, "Sign in"));
        assertStartedForResult(ForumSignUpActivity.class, 7, click(account.accountCard, "Sign up"));
    }

    @Test
    public void signInWithWrongThenGoodPassword() {
        IntentForResult request = click(openAccount(null, null).accountCard, "Sign in");
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, request.intent).setup().get();
        signIn.userNameView.setText("asha");
        // A wrong password shows a toast and leaves the sign-in screen open.
        signIn.passwordView.setText("wrong");
        signIn.findViewById(R.id.forum_sign_in_button).performClick();
        waitFor(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signIn.isFinishing());

        signIn.passwordView.setText("asha-pass");
        signIn.findViewById(R.id.forum_sign_in_button).performClick();
        waitFor(signIn::isFinishing);
        // A good password finishes with RESULT_OK and stores the user name for the module.
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("asha", app.preferences.getForumUserName(module()));
        // The main activity gets the sign-in result as if returning from that screen; the card
        // then turns to member rows.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());
        waitFor(() -> MEMBER.equals(labels(account().accountCard)));
        assertShownAnew();
    }

    /** After the forum is shown anew, its tab strip shows and the account card filled is the one on screen. */
    private void assertShownAnew() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_tab_frame).getVisibility());
        // account() is looked up again, so this fails if the card that was filled is not the one
        // in the fragment's current view.
        assertEquals(account().accountCard, account().getView().findViewById(R.id.card_account));
    }

    @Test
    public void memberCardOpensMessagesConversationsAndProfile() {
        ForumAccountFragment account = openAccount("asha", "asha-pass");
        assertEquals(MEMBER, labels(account.accountCard));
        click(account.accountCard, "Messages");
        assertStarted(ForumMessageActivity.class);
        click(account.accountCard, "Conversations");
        assertStarted(ForumConversationActivity.class);
        click(account.accountCard, "Profile");
        // Profile opens with the signed-in user's name.
        assertEquals("asha", assertStarted(ForumProfileActivity.class).getStringExtra("ARG_USER_NAME"));
    }

    @Test
    public void signOutAfterThePrompt() {
        click(openAccount("asha", "asha-pass").accountCard, "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> GUEST.equals(labels(account().accountCard)));
        assertShownAnew();
        // Sign-out clears the stored user name and the manager's logged-in state.
        assertNull(app.preferences.getForumUserName(module()));
        assertFalse(app.forumManager.isLoggedIn());
    }

    @Test
    public void signOutWhereAnotherScreenHostsTheAccount() {
        // A fresh account fragment with the forum's arguments, hosted by a plain AppCompatActivity
        // instead of the main screen.
        ForumAccountFragment account = new ForumAccountFragment();
        account.setArguments(openAccount("asha", "asha-pass").getArguments());
        androidx.appcompat.app.AppCompatActivity host = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, account).commitNow();
        waitFor(() -> MEMBER.equals(labels(account.accountCard)));
        click(account.accountCard, "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !app.forumManager.isLoggedIn());
        assertNull(app.preferences.getForumUserName(module()));
    }

    @Test
    public void forumCardOpensPeopleAndStatisticsRows() {
        ForumAccountFragment account = openAccount(null, null);
        assertEquals(Arrays.asList("People", "Statistics"), labels(account.forumCard));
        click(account.forumCard, "People");
        assertStarted(ForumPeopleActivity.class);
        ForumStatisticsFragment statistics = openStatistics(account);
        assertEquals(Arrays.asList("Threads", "Posts", "Members", "Active members", "Online", "Guests online"),
                labels(statistics.statisticsCard));
        // Counts are shown with digit grouping.
        assertTrue(text(statistics.statisticsCard).contains("1,234,567"));
    }

    @Test
    public void statisticsRefreshShowsEmptyWhenTheForumGivesNone() {
        ForumStatisticsFragment statistics = openStatistics(openAccount(null, null));
        // With the statistics entry removed, the stub gives none, so a refresh must show the empty
        // view and hide the card.
        JsonElement counts = ForumServer.data.remove("statistics");
        try {
            shadowOf(statistics.getActivity()).clickMenuItem(R.id.menu_refresh);
            waitFor(() -> statistics.emptyView.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, statistics.statisticsCard.getVisibility());
        } finally {
            ForumServer.data.add("statistics", counts);
        }
    }

    @Test
    public void searchSubmitOpensSearch() {
        ForumAccountFragment account = openAccount(null, null);
        // The search view is set after the account shows, so the test waits for it.
        waitFor(() -> account.searchView != null);
        account.searchView.setQuery("fever", true);
        assertEquals("fever", assertStarted(ForumSearchActivity.class).getStringExtra("ARG_SEARCH_QUERY"));
    }

    @Test
    public void refreshReloadsTheAccount() {
        ForumAccountFragment account = openAccount(null, null);
        // Credentials stored behind the loaded guest card take effect only on refresh.
        app.preferences.setForumUserName(module(), "asha");
        app.preferences.setForumPassword(module(), "asha-pass");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> MEMBER.equals(labels(account.accountCard)));
    }

    @Test
    public void conversationBoxPagesAndOpensAConversation() {
        click(openAccount("asha", "asha-pass").accountCard, "Conversations");
        ActivityController<ForumConversationActivity> controller =
                Robolectric.buildActivity(ForumConversationActivity.class, shadowOf(app).getNextStartedActivity()).create();
        ForumConversationBoxFragment box = box(controller.get());
        // The page size is set after create but before start and resume, so the first load already
        // uses pages of 2.
        box.pageSize = 2;
        controller.start().postCreate(null).resume();
        waitFor(() -> box.conversationAdapter != null);
        // The test expects a tap on the last row to start no screen.
        box.listView.performItemClick(null, box.listView.getCount() - 1, 0);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        JsonElement conversations = ForumServer.data.remove("conversations");
        try {
            // With conversations removed, making the screen visible and scrolling to the end asks
            // for a page that fails. An error toast shows, the loaded rows stay, and the empty
            // view stays hidden.
            controller.visible();
            waitFor(() -> scrollToEnd(box.listView) && box.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.VISIBLE, box.listView.getVisibility());
            assertEquals(View.GONE, box.emptyView.getVisibility());
        } finally {
            ForumServer.data.add("conversations", conversations);
        }
        // With the data back, scrolling goes on until no page is left.
        waitFor(() -> scrollToEnd(box.listView) && !box.hasMore);
        // 5 conversations in pages of 2 take pages 0, 1 and 2, so page + 1 = 3.
        assertEquals(3, box.page + 1);
        assertEquals(5, box.conversationAdapter.getCount());
        assertEquals("Clinic visit", box.conversationAdapter.getItem(0).title);
        // A refresh reloads the box; scrolling brings it back to all 5.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> scrollToEnd(box.listView) && box.conversationAdapter.getCount() == 5);

        box.listView.performItemClick(null, 1, 0);
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        // In the opened conversation screen, the first child of its frame is a TextView listing
        // the participants.
        TextView participants = (TextView) ((ViewGroup) Robolectric.buildActivity(ForumConversationActivity.class, opened)
                .setup().get().findViewById(R.id.forum_screen_frame)).getChildAt(0);
        assertTrue(participants.getText().toString().contains("ravi"));
    }

    @Test
    public void conversationBoxRefreshes() {
        ForumConversationBoxFragment box = openBox("ravi");
        int before = box.conversationAdapter.getCount();
        // A new conversation added to the stub's data shows after a refresh, first in the list.
        ForumServer.data.getAsJsonArray("conversations").add(JsonParser.parseString(
                "{\"id\": \"r1\", \"title\": \"Refreshed\", \"participants\": [\"ravi\"], \"time\": \"2030-01-01T00:00:00Z\"}"));
        shadowOf(box.getActivity()).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> box.conversationAdapter.getCount() == before + 1);
        assertEquals("Refreshed", box.conversationAdapter.getItem(0).title);
    }

    @Test
    public void newConversationIsSentAndReloadsTheBox() {
        ForumConversationBoxFragment box = openBox("meera");
        int before = box.conversationAdapter.getCount();
        shadowOf(box.getActivity()).clickMenuItem(R.id.menu_new_conversation);
        // New conversation is started for result with request code 8.
        IntentForResult request = assertStartedForResult(ForumNewConversationActivity.class, 8,
                shadowOf(box.getActivity()).getNextStartedActivityForResult());
        ForumNewConversationActivity compose = Robolectric.buildActivity(ForumNewConversationActivity.class, request.intent).setup().get();
        compose.subjectView.setText("Sleep and screens");
        // An unknown recipient gives a toast and keeps the compose screen open.
        compose.toView.setText("nobody");
        compose.findViewById(R.id.forum_send).performClick();
        waitFor(() -> "No member named nobody".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(compose.isFinishing());
        compose.toView.setText("ravi");
        compose.findViewById(R.id.forum_send).performClick();
        waitFor(compose::isFinishing);
        // Sending finishes with result code 1; handing that back to the box makes it reload, with
        // the new subject first.
        assertEquals(1, shadowOf(compose).getResultCode());
        shadowOf(box.getActivity()).receiveResult(request.intent, 1, null);
        waitFor(() -> box.conversationAdapter.getCount() == before + 1);
        assertEquals("Sleep and screens", box.conversationAdapter.getItem(0).title);
    }

    @Test
    public void newConversationSignedOutOpensSignIn() {
        openAccount(null, null);
        // Opened straight from an intent with module 5 while signed out, the screen shows a
        // sign-in toast, and its new-conversation item opens sign-in.
        Intent intent = new Intent(app, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", 5L);
        ForumConversationActivity conversations = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
        waitFor(() -> "Please sign in".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(conversations).clickMenuItem(R.id.menu_new_conversation);
        assertStarted(ForumSignInActivity.class);
    }

    @Test
    public void forumsAndTopicsTabsList() {
        openDrawer("Forum");
        // Tab 0 holds the boards list in its own child fragment.
        ForumBrowseFragment boards = (ForumBrowseFragment) tab(0).getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
        waitFor(() -> boards.listView.getAdapter() != null);
        assertEquals("Nutrition", boards.listView.getAdapter().getItem(0).toString());
        View strip = activity.findViewById(R.id.home_tab_frame);
        int[] stripAt = new int[2];
        int[] boardsAt = new int[2];
        strip.getLocationInWindow(stripAt);
        boards.listView.getLocationInWindow(boardsAt);
        // The boards list starts at or below the bottom edge of the tab strip.
        assertTrue(boardsAt[1] >= stripAt[1] + strip.getHeight());
        ColorStateList labels = ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabTextColors();
        int selected = labels.getColorForState(new int[]{android.R.attr.state_selected}, 0);
        int background = app.getColor(R.color.primary);
        // Both tab label colours must reach a contrast ratio of at least 4.5 against the primary
        // colour, and they must differ from each other.
        assertTrue(ColorUtils.calculateContrast(selected, background) >= 4.5);
        assertTrue(ColorUtils.calculateContrast(labels.getDefaultColor(), background) >= 4.5);
        assertNotEquals(selected, labels.getDefaultColor());
        ForumTopicFragment topics = (ForumTopicFragment) tab(1).getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
        waitFor(() -> topics.listView.getAdapter() != null);
        assertEquals(3, topics.listView.getAdapter().getCount());
        // text() ends each TextView's text with a newline, so this checks that the first topic's
        // title is the row's first text.
        assertTrue(text(topics.listView.getAdapter().getView(0, null, topics.listView)).startsWith("Morning walk or evening walk?\n"));
    }

    /** Scrolls to the list's end, as the user does, and lets a frame lay it out: that asks for the next page. */
    private boolean scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Always true, so it can run inside a waitFor condition before the real check.
        return true;
    }

    private ForumModule module() {
        return app.forumManager.getModule(5);
    }

    /** Opens the forum (signed in with the stored credentials, if given) on its Account tab, once loaded. */
    private ForumAccountFragment openAccount(String userName, String password) {
        // Null for both opens the forum as a guest, as the guest tests expect.
        app.preferences.setForumUserName(module(), userName);
        app.preferences.setForumPassword(module(), password);
        openDrawer("Forum");
        // Tab 2 holds the account fragment.
        tab(2);
        // The card shows once the account has loaded, signed in or not.
        waitFor(() -> account().accountCard != null && account().accountCard.getVisibility() == View.VISIBLE);
        return account();
    }

    private ForumAccountFragment account() {
        return (ForumAccountFragment) tab(-1);
    }

    /** Selects the tab (-1: none) and gives its fragment. */
    private Fragment tab(int position) {
        if (position >= 0) {
            ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(position).select();
            idle();
        }
        // Tabs are tagged "Tab" plus their position; -1 looks up tab 2, the account tab, without
        // selecting it.
        return content().getChildFragmentManager().findFragmentByTag("Tab" + (position >= 0 ? position : 2));
    }

    private ForumStatisticsFragment openStatistics(ForumAccountFragment account) {
        click(account.forumCard, "Statistics");
        ForumStatisticsActivity screen = Robolectric.buildActivity(ForumStatisticsActivity.class,
                assertStarted(ForumStatisticsActivity.class)).setup().get();
        // The statistics screen puts its fragment in forum_screen_frame; the card shows once the
        // counts have loaded.
        ForumStatisticsFragment statistics = (ForumStatisticsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.forum_screen_frame);
        waitFor(() -> statistics.statisticsCard.getVisibility() == View.VISIBLE);
        return statistics;
    }

    private ForumConversationBoxFragment openBox(String userName) {
        // Passwords follow the stub's pattern of user name plus "-pass", as with asha.
        click(openAccount(userName, userName + "-pass").accountCard, "Conversations");
        ForumConversationBoxFragment box = box(Robolectric.buildActivity(ForumConversationActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get());
        waitFor(() -> box.conversationAdapter != null);
        return box;
    }

    private ForumConversationBoxFragment box(ForumConversationActivity screen) {
        return (ForumConversationBoxFragment) screen.getSupportFragmentManager().findFragmentById(R.id.forum_screen_frame);
    }

    private Intent assertStarted(Class<?> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Every forum screen is started with module id 5.
        assertEquals(5L, intent.getLongExtra("ARG_MODULE_ID", 0));
        return intent;
    }

    private IntentForResult assertStartedForResult(Class<?> screen, int requestCode, IntentForResult request) {
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        assertEquals(requestCode, request.requestCode);
        return request;
    }

    /** Taps the card's row of that label; gives what the main screen started for a result. */
    private IntentForResult click(View card, String label) {
        for (TextView row : rows(card, new ArrayList<>())) {
            // The label sits inside the row, so the tap goes to its parent view; every row with
            // that label is tapped.
            if (row.getText().toString().equals(label)) {
                ((View) row.getParent()).performClick();
            }
        }
        // Only screens the main activity started for a result are given here; plain starts are
        // read from the application by assertStarted.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private List<String> labels(View card) {
        List<String> labels = new ArrayList<>();
        for (TextView row : rows(card, new ArrayList<>())) {
            labels.add(row.getText().toString());
        }
        return labels;
    }

    private List<TextView> rows(View view, List<TextView> rows) {
        // Depth-first, so labels come out in layout order.
        if (view.getId() == R.id.row_label) {
            rows.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows(((ViewGroup) view).getChildAt(i), rows);
            }
        }
        return rows;
    }

    /** All the texts under the view. */
    private String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup adds nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
