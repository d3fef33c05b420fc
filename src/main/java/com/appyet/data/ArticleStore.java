/*
 * Keeps modules, feeds and articles in the SQLite database "articles.db", and seeds the Module and
 * Feed rows from the metadata when the database is first created. Syncs add articles through
 * addFeedItems, which relies on the unique feed-and-guid key to skip articles already stored.
 * Every paged list goes through queryItems, which hides soft-deleted rows, applies the hide-read
 * and sort-order preferences and pages with LIMIT and OFFSET. readItems then turns the rows into
 * FeedItem objects linked to their Feed. Read, star, deleted and playback-position values are
 * updated one row at a time by id.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.appyet.context.Preferences;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import app.feed.model.FeedGroupData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's SQLite store of modules, feeds and articles. Its first start fills the modules and
 * feeds from the metadata. Article lists leave deleted items out, and apply the sort order and
 * hide-read preferences.
 */
public class ArticleStore extends SQLiteOpenHelper {
    /**
     * The column order here fixes the cursor indexes that readItems reads (0 is FeedItemId, 14 is
     * IsDeleted), so reordering one means changing the other.
     */
    private static final String ITEM_COLUMNS = "FeedItemId, FeedId, Guid, Title, Link, Description, ImageLink, PubDate, "
            + "EnclosureLink, EnclosureType, EnclosureDuration, EnclosureCurrentPosition, IsRead, IsStar, IsDeleted";
    /**
     * A subquery for the feeds whose module is active; list, search and query items use it, so
     * articles of inactive modules drop out without being deleted.
     */
    private static final String ACTIVE_FEEDS = "SELECT f.FeedId FROM Feed f JOIN Module m ON f.ModuleId = m.ModuleId WHERE m.IsActive = 1";

    private final Metadata metadata;
    private final Preferences preferences;

    public ArticleStore(Context context, Metadata metadata, Preferences preferences) {
        // This is version 1 with an empty onUpgrade, so a schema change needs a higher version and
        // upgrade steps, or existing installs keep the old tables.
        super(context, "articles.db", null, 1);
        this.metadata = metadata;
        this.preferences = preferences;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls onCreate only when the database does not exist yet, so metadata
        // modules or feeds added after the first start never reach these tables.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, "
                + "JsonData TEXT, IsActive INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, "
                + "ImageLink TEXT, FeedType TEXT)");
        // UNIQUE (FeedId, Guid) is what lets addFeedItems ignore an item already stored for the
        // same feed; the same guid in two different feeds still gives two rows.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, "
                + "Title TEXT, Link TEXT, Description TEXT, ImageLink TEXT, PubDate INTEGER, EnclosureLink TEXT, "
                + "EnclosureType TEXT, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, "
                + "IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, "
                + "UNIQUE (FeedId, Guid))");
        for (MetadataModule m : metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            // The metadata id becomes the primary key, so store rows and metadata entries share
            // ids; IsActive is left at its default of 1.
            values.put("ModuleId", m.Id);
            values.put("Guid", m.Guid);
            values.put("Name", m.Name);
            values.put("Type", m.Type);
            values.put("Layout", m.Layout);
            values.put("JsonData", m.JsonData);
            db.insert("Module", null, values);
        }
        for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
            ContentValues values = new ContentValues();
            values.put("FeedId", f.Id);
            values.put("ModuleId", f.ModuleId);
            values.put("Guid", f.Guid);
            values.put("Title", f.Title);
            values.put("Link", f.Link);
            db.insert("Feed", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Modules and feeds

    /** The active modules, in metadata order. */
    public List<Module> getModules() {
        return readModules("IsActive = 1", new String[0]);
    }

    public Module getModule(long moduleId) {
        // This matches the row whether or not the module is active, and returns null when no row
        // has that id.
        List<Module> modules = readModules("ModuleId = ?", new String[]{String.valueOf(moduleId)});
        return modules.isEmpty() ? null : modules.get(0);
    }

    /**
     * The where text is pasted into the SQL and must carry one ? for each value in args; rows come
     * back ordered by ModuleId.
     */
    private List<Module> readModules(String where, String[] args) {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT ModuleId, Guid, Name, Type, Layout, JsonData, IsActive FROM Module WHERE "
                + where + " ORDER BY ModuleId", args)) {
            while (c.moveToNext()) {
                Module m = new Module();
                m.setModuleId(c.getLong(0));
                m.setGuid(c.getString(1));
                m.setName(c.getString(2));
                m.setType(c.getString(3));
                m.setLayout(c.getString(4));
                m.setJsonData(c.getString(5));
                m.setIsActive(c.getInt(6) == 1);
                modules.add(m);
            }
        }
        return modules;
    }

    public void setModuleActive(long moduleId, boolean active) {
        ContentValues values = new ContentValues();
        values.put("IsActive", active ? 1 : 0);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public void setModuleLayout(long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT FeedId, ModuleId, Guid, Title, Link, ImageLink, FeedType FROM Feed ORDER BY FeedId", null)) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.setFeedId(c.getLong(0));
                f.setModuleId(c.getLong(1));
                f.setGuid(c.getString(2));
                f.setTitle(c.getString(3));
                f.setLink(c.getString(4));
                f.setImageLink(c.getString(5));
                // A NULL FeedType leaves the field null; any other value must equal an enum
                // constant's name, as written by updateFeed with name(), or valueOf throws.
                if (c.getString(6) != null) {
                    f.setFeedType(Feed.FeedTypeEnum.valueOf(c.getString(6)));
                }
                feeds.add(f);
            }
        }
        return feeds;
    }

    /** Keeps what a fetch learnt of the feed: its type and, when the store has none, its title and image. */
    public void updateFeed(Feed feed) {
        // Only FeedType and ImageLink are written here; a null feed type stores NULL.
        ContentValues values = new ContentValues();
        values.put("FeedType", feed.getFeedType() == null ? null : feed.getFeedType().name());
        values.put("ImageLink", feed.getImageLink());
        getWritableDatabase().update("Feed", values, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
    }

    /** Stores the items that the feed does not hold yet, and returns how many were new. */
    public int addFeedItems(Feed feed, List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        int added = 0;
        // All inserts share one transaction: if an exception skips setTransactionSuccessful,
        // endTransaction rolls back every item of this call.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                ContentValues values = new ContentValues();
                values.put("FeedId", feed.getFeedId());
                values.put("Guid", item.getGuid());
                values.put("Title", item.getTitle());
                values.put("Link", item.getLink());
                values.put("Description", item.getDescription());
                values.put("ImageLink", item.getImageLink());
                values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
                values.put("EnclosureLink", item.getEnclosureLink());
                values.put("EnclosureType", item.getEnclosureType());
                values.put("EnclosureDuration", item.getEnclosureDuration());
                // With CONFLICT_IGNORE, a row that clashes on (FeedId, Guid) is not inserted and
                // the call returns -1, so only new items count; 10 items of which 7 are already
                // stored return 3. SQLite treats NULL guids as distinct, so items without a guid
                // are inserted every time.
                if (db.insertWithOnConflict("FeedItem", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                    added++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return added;
    }

    // Article lists

    public List<FeedItem> getModuleItems(long moduleId, long limit, long offset) {
        // This covers every feed of the module, without the active-module check that getAllItems
        // applies.
        return queryItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", list(String.valueOf(moduleId)), limit, offset);
    }

    public List<FeedItem> getFeedGroupItems(FeedGroupData group, long limit, long offset) {
        // "1 = 1" adds no condition, so only the group's feed ids select; ids [3, 5] give "(1 = 1)
        // AND FeedId IN (?, ?)" with args "3", "5", then limit and offset.
        return getItemsWhere("1 = 1", group.feedIds, "FeedId", limit, offset);
    }

    public List<FeedItem> getAllItems(long limit, long offset) {
        return queryItems("FeedId IN (" + ACTIVE_FEEDS + ")", list(), limit, offset);
    }

    public List<FeedItem> searchItems(String term, long limit, long offset) {
        // The term is wrapped in % on both sides, so it matches anywhere in the title or
        // description; SQLite's LIKE ignores ASCII case, and any % or _ in the term also act as
        // wildcards.
        String like = "%" + term + "%";
        return queryItems("FeedId IN (" + ACTIVE_FEEDS + ") AND (Title LIKE ? OR Description LIKE ?)", list(like, like), limit, offset);
    }

    /** The items that match the given condition and whose id is one of ids. */
    public List<FeedItem> getItemsWhere(String where, List<Long> ids, long limit, long offset) {
        return getItemsWhere(where, ids, "FeedItemId", limit, offset);
    }

    private List<FeedItem> getItemsWhere(String where, List<Long> ids, String idColumn, long limit, long offset) {
        List<String> args = strings(ids);
        return queryItems("(" + where + ") AND " + idColumn + " IN (" + marks(args.size()) + ")", args, limit, offset);
    }

    /** The items that a FeedQuery module's metadata condition selects. */
    public List<FeedItem> getQueryItems(String query, long limit, long offset) {
        // The metadata query is pasted in inside parentheses, so an OR within it cannot get around
        // the active-feed condition.
        return queryItems("FeedId IN (" + ACTIVE_FEEDS + ") AND (" + query + ")", list(), limit, offset);
    }

    /** The stored copies of the given items (nulls skipped), read again. */
    public List<FeedItem> refreshItems(List<FeedItem> items) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items) {
            // Items not yet stored (null id) and items with a negative id are left out.
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                ids.add(item.getFeedItemId());
            }
        }
        // The empty tail means no ORDER BY and no paging, and the IsDeleted and hide-read filters
        // of queryItems are not added, so every stored copy comes back in whatever order SQLite
        // returns.
        return readItems("FeedItemId IN (" + marks(ids.size()) + ")", strings(ids), "");
    }

    private List<FeedItem> queryItems(String where, List<String> args, long limit, long offset) {
        // Sort order 1 gives ASC and any other value gives DESC. FeedItemId is the second key, so
        // items with the same PubDate keep a fixed order and LIMIT/OFFSET pages neither repeat nor
        // skip rows.
        String order = preferences.getArticleSortOrder() == 1 ? "ASC" : "DESC";
        // For example, with hide-read on and where "FeedId IN (…)", the condition becomes
        // "IsDeleted = 0 AND FeedId IN (…) AND IsRead = 0".
        String sql = "IsDeleted = 0 AND " + where + (preferences.isHideRead() ? " AND IsRead = 0" : "");
        // args must be a mutable list because limit and offset are appended last, to match the two
        // trailing ? in the tail; list() and strings() return ArrayLists so this works.
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));
        return readItems(sql, args, " ORDER BY PubDate " + order + ", FeedItemId " + order + " LIMIT ? OFFSET ?");
    }

    private List<FeedItem> readItems(String where, List<String> args, String tail) {
        // All feeds are read again on every call so each item can point at its Feed; an item whose
        // FeedId has no Feed row gets a null feed.
        Map<Long, Feed> feeds = new HashMap<>();
        for (Feed feed : getFeeds()) {
            feeds.put(feed.getFeedId(), feed);
        }
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE " + where + tail,
                args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(0));
                item.setFeed(feeds.get(c.getLong(1)));
                item.setGuid(c.getString(2));
                item.setTitle(c.getString(3));
                item.setLink(c.getString(4));
                item.setDescription(c.getString(5));
                item.setImageLink(c.getString(6));
                // PubDate is stored as epoch milliseconds (Date.getTime in addFeedItems); the
                // isNull checks keep NULL columns as null instead of reading them as 0.
                item.setPubDate(c.isNull(7) ? null : new Date(c.getLong(7)));
                item.setEnclosureLink(c.getString(8));
                item.setEnclosureType(c.getString(9));
                item.setEnclosureDuration(c.isNull(10) ? null : c.getInt(10));
                item.setEnclosureCurrentPosition(c.isNull(11) ? null : c.getInt(11));
                item.setIsRead(c.getInt(12) == 1);
                item.setIsStar(c.getInt(13) == 1);
                item.setIsDeleted(c.getInt(14) == 1);
                items.add(item);
            }
        }
        return items;
    }

    /** Unread articles of a Feed or Media module, for the drawer. */
    public int getUnreadCount(long moduleId) {
        // This counts regardless of the hide-read preference and of whether the module is active;
        // a FeedGroup module owns no Feed rows, so it counts 0.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM FeedItem WHERE IsDeleted = 0 AND IsRead = 0 "
                + "AND FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", new String[]{String.valueOf(moduleId)})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    // Article state

    public void setItemStar(long feedItemId, boolean star) {
        setItemValue(feedItemId, "IsStar", star ? 1 : 0);
    }

    public void setItemRead(FeedItem item, boolean read) {
        setItemValue(item.getFeedItemId(), "IsRead", read ? 1 : 0);
    }

    public void setEnclosurePosition(long feedItemId, Integer position) {
        setItemValue(feedItemId, "EnclosureCurrentPosition", position);
    }

    public void setItemDeleted(FeedItem item, boolean deleted) {
        setItemValue(item.getFeedItemId(), "IsDeleted", deleted ? 1 : 0);
    }

    /** Returns how many of the items changed. */
    public int setItemsDeleted(List<FeedItem> items, boolean deleted) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item != null) {
                    // setItemValue gets the same writable database from the helper, so these
                    // updates join this transaction; each update returns the rows it changed (0
                    // for an unknown id), and the sum is returned.
                    count += setItemValue(item.getFeedItemId(), "IsDeleted", deleted ? 1 : 0);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /** Marks the articles of the module's feeds read: a FeedGroup's feeds are those of its JsonData. */
    public void markModuleRead(long moduleId) {
        Module module = getModule(moduleId);
        if (module != null && "FeedGroup".equals(module.getType())) {
            // A FeedGroup module owns no Feed rows, so its feed ids come from its JsonData parsed
            // as FeedGroupData.
            List<String> ids = strings(new Gson().fromJson(module.getJsonData(), FeedGroupData.class).feedIds);
            // The read flag is set even on deleted items, and whether or not the feeds' modules
            // are active.
            getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (" + marks(ids.size()) + ")", ids.toArray());
            return;
        }
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)",
                new Object[]{moduleId});
    }

    public void markReadByQuery(String query) {
        // The query text is used as the whole WHERE clause, with no deleted or active-module
        // filter added.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + query);
    }

    public void markItemsRead(List<FeedItem> items) {
        for (FeedItem item : items) {
            if (item != null) {
                setItemRead(item, true);
            }
        }
    }

    /** Drops the articles of modules that were unsubscribed. */
    public void cleanUp() {
        // Unlike setItemDeleted, which only sets a flag, this removes the rows; the feeds and
        // modules themselves stay.
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT f.FeedId FROM Feed f JOIN Module m "
                + "ON f.ModuleId = m.ModuleId WHERE m.IsActive = 0)");
    }

    private int setItemValue(long feedItemId, String column, Integer value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Returns the number of rows changed: 1 for a stored id, 0 otherwise. A null value stores
        // NULL, which clears a playback position.
        return getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    private static List<String> list(String... values) {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, values);
        return list;
    }

    /** The SQL parameter marks of an IN list of that many values: "?, ?, ?". */
    private static String marks(int count) {
        // This joins count copies of "?" with ", ", so 3 gives "?, ?, ?" and 0 gives an empty
        // string.
        return TextUtils.join(", ", Collections.nCopies(count, "?"));
    }

    private static List<String> strings(List<Long> ids) {
        List<String> list = new ArrayList<>();
        for (Long id : ids) {
            list.add(String.valueOf(id));
        }
        return list;
    }
}
