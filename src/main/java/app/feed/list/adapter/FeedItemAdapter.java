/*
 * Binds FeedItems to list rows. getItemViewType picks a spacer, a placeholder, a three-thumbnail
 * row or a regular row. onCreateViewHolder inflates and sizes the row, and onBindViewHolder fills
 * the title, the feed and date, the star, the image and the thumbnails, then calls bindStatus.
 * When an item has no image link, its image urls come from img tags in its description. The list
 * given by the caller is kept as is, and each change method updates it and sends the matching
 * RecyclerView notification.
 */
package app.feed.list.adapter;

import android.content.res.TypedArray;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;
import com.health.tv.malayalam.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rows of an article list. The list's first entry is null and shows as a spacer under the
 * toolbar; other nulls are ad slots, shown as empty placeholder rows. An article whose
 * description holds three images uses the three-thumbnail layout when the list has one.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> {
    /** What the main screen tells the lists: its width, for grid cells. */
    public static class Config {
        public int screenWidthPx;
    }

    /**
     * Captures the src of each img tag whose src is in double quotes; single-quoted or unquoted
     * srcs are not matched.
     */
    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src=\"([^\"]+)\"");
    /**
     * The three thumbnail view ids; in a layout without them the thumbs entries stay null.
     */
    private static final int[] THUMBS = {R.id.feeditem_thumb1, R.id.feeditem_thumb2, R.id.feeditem_thumb3};

    private final ApplicationContext app;
    private List<FeedItem> items;
    private final Hashtable<Long, Feed> feedsById;
    private final int layoutId;
    private final int layout3ThumbId;
    private final int padding;
    private final boolean isGrid;
    private final Config config;
    private final int spanCount;
    private boolean active = true;

    public FeedItemAdapter(ApplicationContext app, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int layoutId, int layout3ThumbId, int padding,
                           boolean isGrid, boolean isList, String layout, Config config, int spanCount) {
        this.app = app;
        // A null list becomes an empty one, so getItemCount and the lookups need no null checks.
        this.items = items == null ? new ArrayList<>() : items;
        this.feedsById = feedsById;
        this.layoutId = layoutId;
        this.layout3ThumbId = layout3ThumbId;
        this.padding = padding;
        this.isGrid = isGrid;
        this.config = config;
        this.spanCount = spanCount;
    }

    public FeedItem getItem(int position) {
        // Out-of-range positions such as -1 give null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        // The given list is kept, not copied, so later changes the caller makes to it show up
        // here.
        this.items = items == null ? new ArrayList<>() : items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        // Example: 20 rows plus 10 more notifies 10 rows inserted starting at position 20.
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void updateItem(FeedItem item) {
        // indexOf matches by equals; an item that is not found changes nothing.
        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    public void removeItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /** An inactive list (its screen paused) loads no images. */
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * -2 the spacer, -1 an ad slot, 0 a three-thumbnail article: these take a whole row. Any other
     * article's type is its layout id, since the lists share one pool of rows (which keeps no
     * type 0 rows: those of every layout share that type).
     */
    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            // Example: [null, a, null, b] gives -2, -1, then the types of a and b.
            return position == 0 ? -2 : -1;
        }
        // A three-thumbnail row is used only when a separate layout for it was given (id > 0 and
        // not the regular layout) and the description holds at least three images. The description
        // is scanned again on each call.
        return layout3ThumbId > 0 && layout3ThumbId != layoutId && images(item).size() >= 3 ? 0 : layoutId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Both negative types use the placeholder layout; only the spacer takes the action bar's
        // height, so content starts below the toolbar.
        if (viewType < 0) {
            View view = inflater.inflate(R.layout.feeditem_placeholder, parent, false);
            if (viewType == -2) {
                TypedArray a = parent.getContext().obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.actionBarSize});
                view.getLayoutParams().height = a.getDimensionPixelSize(0, 0);
                a.recycle();
            }
            return new ViewHolder(view);
        }
        View view = inflater.inflate(viewType == 0 ? layout3ThumbId : layoutId, parent, false);
        view.setPadding(padding, padding, padding, padding);
        ViewHolder holder = new ViewHolder(view);
        if (isGrid && holder.image != null) {
            // Example: with screenWidthPx 1080 and spanCount 3, the image height is 1080 / 2 =
            // 540. For a spanCount of 1, Math.max makes the divisor 1 instead of 0.
            holder.image.getLayoutParams().height = config.screenWidthPx / Math.max(1, spanCount - 1);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        // The spacer and ad slots have nothing to bind.
        if (item == null) {
            return;
        }
        boolean dark = app.themeManager.isDarkTheme();
        holder.title.setText(item.getTitle());
        // Read articles take the theme's footer colour and unread ones its title colour.
        holder.title.setTextColor(ContextCompat.getColor(app, item.getIsRead()
                ? (dark ? R.color.theme_dark_footer : R.color.theme_light_footer)
                : (dark ? R.color.theme_dark_title : R.color.theme_light_title)));
        if (holder.info != null) {
            Feed feed = item.getFeed() == null ? null : feedsById.get(item.getFeed().getFeedId());
            String date = item.getPubDate() == null ? "" : DateUtils.getRelativeTimeSpanString(item.getPubDate().getTime()).toString();
            // Gives "feed title · relative date" when the feed is found in feedsById, otherwise
            // only the date; with no pubDate the date part is empty.
            holder.info.setText(feed == null || feed.getTitle() == null ? date : feed.getTitle() + " · " + date);
        }
        if (holder.star != null) {
            holder.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
        }
        if (holder.image != null) {
            // The item's own image link comes first; otherwise the first img of its description is
            // used.
            String image = item.getImageLink() != null ? item.getImageLink() : first(images(item));
            // In a grid the image view stays visible even with no url; in a list the row drops it.
            holder.image.setVisibility(image == null && !isGrid ? View.GONE : View.VISIBLE);
            // While the list is inactive, no image is requested.
            if (active) {
                holder.image.setImageURI(image);
            }
        }
        // Only rows whose layout has the first thumbnail view get thumbnails; null is passed for
        // each thumbnail beyond the images found.
        if (active && holder.thumbs[0] != null) {
            List<String> images = images(item);
            for (int i = 0; i < THUMBS.length; i++) {
                holder.thumbs[i].setImageURI(i < images.size() ? images.get(i) : null);
            }
        }
        bindStatus(holder, item);
    }

    /** A notifyItemChanged(i, item) redraws only the row's download and playing status. */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // A bind with no payload, or for a spacer or ad slot, is a full bind; with a payload only
        // the status line is redrawn.
        if (payloads.isEmpty() || items.get(position) == null) {
            onBindViewHolder(holder, position);
        } else {
            bindStatus(holder, items.get(position));
        }
    }

    private void bindStatus(ViewHolder holder, FeedItem item) {
        // isPlaying and playState are written to the item itself before the view check, so they
        // are set even for rows with no status view.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(app.playingFeedItemId);
        item.playState = app.playState;
        if (holder.status == null) {
            return;
        }
        Integer position = item.getEnclosureCurrentPosition();
        Integer duration = item.getEnclosureDuration();
        String status = null;
        // The order decides: playing comes before any download state, and download states come
        // before the played mark.
        if (item.isPlaying) {
            status = app.getString(R.string.playing);
        } else if (item.DownloadState == Download.STATE_DOWNLOADING) {
            // Example: PercentDownloaded 42.6 shows the downloading text followed by 43%; a
            // negative value shows as 0%.
            status = app.getString(R.string.downloading) + " " + Math.round(Math.max(0, item.PercentDownloaded)) + "%";
        } else if (item.DownloadState == Download.STATE_COMPLETED) {
            status = app.getString(R.string.downloaded);
        } else if (item.DownloadState == Download.STATE_STOPPED || item.DownloadState == Download.STATE_QUEUED) {
            status = app.getString(R.string.paused);
        } else if (item.DownloadState == Download.STATE_FAILED) {
            status = app.getString(R.string.download_failed);
        } else if (position != null && position > 0 && (duration == null || duration == 0 || position.equals(duration))) {
            // Example: position 300 of duration 300 counts as played, and so does any position
            // above 0 with no duration or a zero duration; 120 of 300 gives no status.
            status = app.getString(R.string.played);
        }
        holder.status.setText(status);
        // When there is no status, the view is removed from the row's layout.
        holder.status.setVisibility(status == null ? View.GONE : View.VISIBLE);
    }

    private static List<String> images(FeedItem item) {
        // A null description gives an empty list, so callers can compare sizes without a null
        // check.
        List<String> images = new ArrayList<>();
        if (item.getDescription() != null) {
            Matcher m = IMAGE.matcher(item.getDescription());
            while (m.find()) {
                images.add(m.group(1));
            }
        }
        return images;
    }

    private static String first(List<String> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Views the inflated layout lacks are null. onBindViewHolder checks info, status, star, image
     * and the first thumbnail before using them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView info;
        final TextView status;
        final ImageView star;
        final SimpleDraweeView image;
        final SimpleDraweeView[] thumbs = new SimpleDraweeView[3];

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.feeditem_title);
            info = view.findViewById(R.id.feeditem_info);
            status = view.findViewById(R.id.feeditem_status);
            star = view.findViewById(R.id.feeditem_star);
            image = view.findViewById(R.id.feeditem_image);
            for (int i = 0; i < THUMBS.length; i++) {
                thumbs[i] = view.findViewById(THUMBS[i]);
            }
        }
    }
}
