package com.appyet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.health.tv.malayalam.R;

import app.feed.list.FeedArticleListFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.FeedServer;
import stub.ForumServer;
import stub.TwitterServer;

/** Starts the app as its launcher does, and waits for its background work on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApplicationContext app;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServers() {
        FeedServer.start();
        ForumServer.start();
        TwitterServer.start();
    }

    @Before
    public void startApp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        waitFor(() -> app.getSyncState() == 0);
        // The start's list reloads once more after the sync; a title it sets must not come after a test's.
        waitFor(() -> ((FeedArticleListFragment) content()).loadTask == null);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock going on 50 ms a turn, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T content() {
        return (T) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    /** Taps the drawer entry whose label starts with the name. */
    protected void openDrawer(String name) {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemAtPosition(i).toString().startsWith(name)) {
                drawer.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no drawer entry " + name);
    }
}
