package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.ArticleStore;
import com.appyet.data.FeedCache;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.ForumManager;
import com.appyet.manager.MediaManager;
import com.appyet.manager.SyncManager;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;

/** The app: creates its settings, data and managers once, for every screen to share. */
public class ApplicationContext extends Application {
    public Preferences preferences;
    public ThemeManager themeManager;
    public UiSettings uiSettings;
    public ViewState viewState;
    public Tracker tracker;
    public Metadata metadata;
    public ArticleStore articleStore;
    public FeedCache feedCache;
    public SyncManager syncManager;
    public ForumManager forumManager;
    public ForumSession forumSession;
    public MediaManager mediaManager;
    public RecyclerView.RecycledViewPool recycledViewPool;
    public boolean adsDisabled;
    public Long playingFeedItemId;
    public int playState;
    /** The broadcast that tells the article lists to reload. */
    public String refreshAction;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        refreshAction = getPackageName() + ".REFRESH";
        preferences = new Preferences(this);
        metadata = Metadata.load(this);
        themeManager = new ThemeManager(this);
        uiSettings = new UiSettings();
        viewState = new ViewState();
        tracker = new Tracker();
        articleStore = new ArticleStore(this, metadata, preferences);
        feedCache = new FeedCache(this);
        syncManager = new SyncManager(this);
        forumManager = new ForumManager(this);
        forumSession = new ForumSession();
        mediaManager = new MediaManager(this);
        ExoDownLoadManger.init(this);
        recycledViewPool = new RecyclerView.RecycledViewPool();
        // The article lists' three-thumbnail rows are view type 0 in every layout (FeedItemAdapter): none is kept for reuse.
        recycledViewPool.setMaxRecycledViews(0, 0);
    }

    /** The forum screens start activities from this context, outside any task: give them one. */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    /** 0 when no sync runs. */
    public int getSyncState() {
        return syncManager.getSyncState();
    }

    public void clearMemoryCache() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }
}
