/*
 * Reads the app's settings from the "settings" SharedPreferences file into fields, once at
 * construction and again on each load(), and the getters return those cached copies. The two
 * setters write the field and the stored value together. Forum credentials skip the cache and are
 * read and written per module on every call.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.model.forum.ForumModule;

/** The user's settings, kept in SharedPreferences; load() reads them again. */
public class Preferences {
    private final SharedPreferences prefs;
    private boolean markUnreadOnStar;
    private String defaultLayout;
    private boolean hideRead;
    private boolean confirmMarkAllRead;
    private int articleSortOrder;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        load();
    }

    public void load() {
        // These defaults apply when a key was never written: mark unread on star and confirm
        // mark-all-read are on, hide-read is off, layout is "LIST" and sort order is 0.
        markUnreadOnStar = prefs.getBoolean("MarkUnreadOnStar", true);
        defaultLayout = prefs.getString("DefaultLayout", "LIST");
        hideRead = prefs.getBoolean("HideRead", false);
        confirmMarkAllRead = prefs.getBoolean("ConfirmMarkAllRead", true);
        articleSortOrder = prefs.getInt("ArticleSortOrder", 0);
    }

    public boolean isMarkUnreadOnStar() { return markUnreadOnStar; }

    public String getDefaultLayout() { return defaultLayout; }

    public boolean isHideRead() { return hideRead; }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        // apply() changes the in-memory preferences at once and writes to disk later, so a
        // following load() already sees the new value.
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    public boolean isConfirmMarkAllRead() { return confirmMarkAllRead; }

    /** 0: newest first, 1: oldest first (array sortarticleby_entries). */
    public int getArticleSortOrder() { return articleSortOrder; }

    public void setArticleSortOrder(int articleSortOrder) {
        this.articleSortOrder = articleSortOrder;
        prefs.edit().putInt("ArticleSortOrder", articleSortOrder).apply();
    }

    public String getForumUserName(ForumModule module) {
        // The key ends in the module id, so module 7 uses "ForumUserName_7"; the result is null
        // when nothing was ever saved for that module.
        return prefs.getString("ForumUserName_" + module.moduleId, null);
    }

    public void setForumUserName(ForumModule module, String userName) {
        prefs.edit().putString("ForumUserName_" + module.moduleId, userName).apply();
    }

    public String getForumPassword(ForumModule module) {
        return prefs.getString("ForumPassword_" + module.moduleId, null);
    }

    public void setForumPassword(ForumModule module, String password) {
        prefs.edit().putString("ForumPassword_" + module.moduleId, password).apply();
    }
}
