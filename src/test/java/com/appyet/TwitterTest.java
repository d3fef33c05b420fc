/*
 * Tests the Twitter timeline screen against the stub TwitterServer. It covers the user, search,
 * collection and list timelines, refresh from the menu and from a swipe, an error toast for an
 * unhandled type or a non-numeric collection id, and the empty view when the server fails. Rows
 * are compared as the user name and the tweet text joined by a newline. Tests change
 * TwitterServer.data or TwitterServer.failing, and resetServer runs after each test so those
 * changes do not carry over.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.metadata.MetadataModuleTwitter;
import com.google.gson.JsonParser;
import com.health.tv.malayalam.R;

import app.twitter.TwitterFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.TwitterServer;

public class TwitterTest extends AppTestBase {
    /**
     * The exact text of a row: user name, newline, tweet text.
     */
    private static final String TONIGHT = "Health TV\nTonight at 8: a doctor answers your questions on diabetes.";
    private static final String EPISODE = "Health TV\nNew episode: yoga for a stiff back.";
    private static final String WELCOME = "Health TV\nWelcome to Health TV on Twitter.";
    private static final String WALKING = "Dr. Menon\nTen minutes of walking after lunch helps your blood sugar.";

    @After
    public void resetServer() {
        TwitterServer.reset();
    }

    private TwitterFragment open(String type, String value1, String value2) {
        // Mutates the first Twitter module's shared metadata. It must happen before openDrawer, so
        // the fragment reads the new settings when it loads.
        MetadataModuleTwitter twitter = app.metadata.MetadataModuleTwitters.get(0);
        twitter.TimelineType = type;
        twitter.TimelineTypeValue1 = value1;
        twitter.TimelineTypeValue2 = value2;
        openDrawer("Twitter");
        return content();
    }

    /** Waits until the list's rows (past its header) show these texts, in this order. */
    private void waitForRows(TwitterFragment fragment, String... expected) {
        waitFor(() -> {
            List<String> rows = new ArrayList<>();
            ListAdapter adapter = fragment.listView.getAdapter();
            // Starts at 1 to skip the header row. A null adapter gives no rows, which matches only
            // when no texts are expected.
            for (int i = 1; adapter != null && i < adapter.getCount(); i++) {
                // Builds each row with no view to reuse and casts it to TextView, so every row
                // past the header must be one.
                rows.add(((TextView) adapter.getView(i, null, fragment.listView)).getText().toString());
            }
            // List equality needs the same texts, in the same order and the same number.
            return rows.equals(Arrays.asList(expected));
        });
    }

    @Test
    public void userTimelineShowsTheUsersTweets() {
        // Uses the module's settings as configured, so the expected rows are the user timeline.
        openDrawer("Twitter");
        waitForRows(content(), TONIGHT, EPISODE, WELCOME);
    }

    @Test
    public void searchTimelineShowsTheMatchingTweets() {
        waitForRows(open("Search", "WATER", null), "Dr. Asha\nDrink a glass of water before every meal.",
                "Kerala Clinic\nSummer is here: keep children drinking water.");
    }

    @Test
    public void collectionTimelineShowsItsTweets() {
        waitForRows(open("Collection", "1001", null), WALKING, WELCOME);
    }

    @Test
    public void listTimelineShowsTheMembersTweets() {
        waitForRows(open("List", "healthtv", "doctors"), "Dr. Asha\nDrink a glass of water before every meal.", WALKING);
    }

    @Test
    public void menuRefreshShowsANewTweet() {
        openDrawer("Twitter");
        TwitterFragment fragment = content();
        waitForRows(fragment, TONIGHT, EPISODE, WELCOME);
        // Adds tweet id 7 to the served data. After the refresh it is expected as the first row.
        TwitterServer.data.getAsJsonArray("tweets").add(JsonParser.parseString(
                "{\"id\": 7, \"text\": \"Just added\", \"user\": {\"name\": \"Health TV\", \"screen_name\": \"healthtv\"}}"));
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitForRows(fragment, "Health TV\nJust added", TONIGHT, EPISODE, WELCOME);
    }

    @Test
    public void swipeRefreshShowsANewTweetAndStops() {
        TwitterFragment fragment = open("Collection", "1001", null);
        waitForRows(fragment, WALKING, WELCOME);
        // Adds tweet 3 to collection 1001. EPISODE is expected between the other two rows.
        TwitterServer.data.getAsJsonObject("collections").getAsJsonArray("1001").add(3);
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipe_container);
        // Gets the layout's private listener by reflection and calls onRefresh directly. This runs
        // the fragment's refresh as a swipe would, with no touch gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitForRows(fragment, WALKING, EPISODE, WELCOME);
        // The refresh spinner must be stopped once the new rows are shown.
        assertEquals(false, swipe.isRefreshing());
    }

    @Test
    public void unknownTimelineTypeShowsTheErrorToast() {
        // Moments is not one of the timeline types the other tests use.
        assertErrorToastAndNoList(open("Moments", "healthtv", null));
    }

    @Test
    public void nonNumericCollectionIdShowsTheErrorToast() {
        assertErrorToastAndNoList(open("Collection", "health", null));
    }

    private void assertErrorToastAndNoList(TwitterFragment fragment) {
        // Waits for any toast first, because the error appears only after the load fails.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        // A null adapter shows that no list was ever set.
        assertNull(fragment.listView.getAdapter());
    }

    @Test
    public void refreshTheServerFailsShowsTheEmptyView() {
        openDrawer("Twitter");
        TwitterFragment fragment = content();
        // Four rows: the header plus three tweets.
        waitFor(() -> fragment.listView.getCount() == 4);
        // Makes the server fail, so the refresh below gets an error instead of tweets.
        TwitterServer.failing = true;
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitFor(() -> fragment.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, fragment.listView.getVisibility());
    }
}
