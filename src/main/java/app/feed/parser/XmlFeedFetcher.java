package app.feed.parser;

import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.feed.util.AppLog;

/**
 * Reads a feed's link over HTTP and pulls its items out of the XML. A document whose root is not
 * this kind's root fails, so callers can try the next kind. Subclasses read their own elements and
 * hand the rest to read here: item title, link, description, dc:date, itunes:duration,
 * media:thumbnail, and the feed's image url.
 */
public abstract class XmlFeedFetcher {
    protected static final String RFC_822 = "EEE, dd MMM yyyy HH:mm:ss Z";
    protected static final String ISO_8601 = "yyyy-MM-dd'T'HH:mm:ssXXX";

    protected final ApplicationContext app;
    private final String rootName;
    private final String itemName;

    protected XmlFeedFetcher(ApplicationContext app, String rootName, String itemName) {
        this.app = app;
        this.rootName = rootName;
        this.itemName = itemName;
    }

    /** On Success the given feed is returned with its items, and its image when the document names one. */
    public FeedResult fetch(Feed feed) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser p = Xml.newPullParser();
                p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                p.setInput(in, null);
                if (p.nextTag() != XmlPullParser.START_TAG || !rootName.equals(p.getName())) {
                    return new FeedResult(FeedResult.Status.Failed, null);
                }
                List<FeedItem> items = new ArrayList<>();
                FeedItem item = null;
                for (int event = p.next(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        if (itemName.equals(p.getName())) {
                            item = new FeedItem();
                            items.add(item);
                        }
                        read(p, p.getName(), item, feed);
                    } else if (event == XmlPullParser.END_TAG && itemName.equals(p.getName())) {
                        item = null;
                    }
                }
                feed.setFeedItems(items);
                return new FeedResult(FeedResult.Status.Success, feed);
            }
        } catch (Exception e) {
            AppLog.error(e);
            return new FeedResult(FeedResult.Status.Failed, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Reads the element the parser stands on; item is null outside the feed's items. */
    protected void read(XmlPullParser p, String name, FeedItem item, Feed feed) throws Exception {
        if (item == null) {
            if (name.equals("url")) {
                feed.setImageLink(p.nextText().trim());
            }
            return;
        }
        switch (name) {
            case "title":
                item.setTitle(p.nextText().trim());
                break;
            case "link":
                item.setLink(p.nextText().trim());
                break;
            case "description":
                item.setDescription(p.nextText());
                break;
            case "date":
                item.setPubDate(parseDate(p.nextText(), ISO_8601));
                break;
            case "duration":
                int seconds = 0;
                for (String part : p.nextText().trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part);
                }
                item.setEnclosureDuration(seconds);
                break;
            case "thumbnail":
                item.setImageLink(p.getAttributeValue(null, "url"));
                break;
            default:
                break;
        }
    }

    /** An image enclosure becomes the item's image; any other is its media. */
    protected static void setEnclosure(FeedItem item, String url, String type) {
        if (type != null && type.startsWith("image/")) {
            item.setImageLink(url);
        } else {
            item.setEnclosureLink(url);
            item.setEnclosureType(type);
        }
    }

    /** Null when the text does not match the pattern. */
    protected static Date parseDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
        } catch (Exception e) {
            return null;
        }
    }
}
