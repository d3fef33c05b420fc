/*
 * Checks the main screen right after launch: the drawer's entries, the module shown first, and
 * that each drawer entry swaps in the content fragment and title it should.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.health.tv.malayalam.R;

import app.feed.list.FeedArticleListFragment;
import app.feed.list.TabParentFragment;
import app.twitter.TwitterFragment;

import org.junit.Test;

public class AppStartTest extends AppTestBase {
    @Test
    public void drawerListsTheMetadataModules() {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // One drawer row per metadata module plus two more; the last row equals the string
        // "Downloads".
        assertEquals(app.metadata.MetadataModules.size() + 2, drawer.getCount());
        assertTrue(drawer.getItemAtPosition(0).toString().startsWith("Health News"));
        assertEquals("Downloads", drawer.getItemAtPosition(drawer.getCount() - 1));
    }

    @Test
    public void opensTheFirstModuleAtStart() {
        idle();
        assertTrue(content() instanceof FeedArticleListFragment);
        // The title can arrive later than the fragment, so the test polls for it.
        waitFor(() -> "Health News".equals(String.valueOf(activity.getSupportActionBar().getTitle())));
    }

    @Test
    public void drawerOpensEachModulesFragment() {
        openDrawer("Forum");
        assertEquals("Forum", title());
        assertTrue(content() instanceof TabParentFragment);
        // The forum opens as a tab parent with three tabs.
        assertEquals(3, ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabCount());
        openDrawer("Twitter");
        assertTrue(content() instanceof TwitterFragment);
        openDrawer("Videos");
        assertTrue(content() instanceof FeedArticleListFragment);
        // Videos shows in the same article list fragment, with DisplayType "Media".
        assertEquals("Media", content().getArguments().getString("DisplayType"));
        openDrawer("All articles");
        assertEquals("All articles", title());
        openDrawer("Downloads");
        assertEquals("Downloads", title());
    }

    private String title() {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }
}
