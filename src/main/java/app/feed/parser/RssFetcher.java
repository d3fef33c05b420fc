/*
 * Reads RSS 2.0: inside items it takes the guid, an RFC 822 pubDate, and the enclosure's url and
 * type. Everything else, including the channel image url, goes to the shared reader.
 */
package app.feed.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** RSS 2.0: rss/channel/item, with guid, pubDate and enclosure. */
public class RssFetcher extends XmlFeedFetcher {
    public RssFetcher(ApplicationContext app) {
        super(app, "rss", "item");
    }

    @Override
    protected void read(XmlPullParser p, String name, FeedItem item, Feed feed) throws Exception {
        if (item != null && name.equals("guid")) {
            item.setGuid(p.nextText().trim());
        } else if (item != null && name.equals("pubDate")) {
            // A date not in RFC 822 form, for example one without the weekday, leaves pubDate
            // null.
            item.setPubDate(parseDate(p.nextText(), RFC_822));
        } else if (item != null && name.equals("enclosure")) {
            setEnclosure(item, p.getAttributeValue(null, "url"), p.getAttributeValue(null, "type"));
        } else {
            super.read(p, name, item, feed);
        }
    }
}
