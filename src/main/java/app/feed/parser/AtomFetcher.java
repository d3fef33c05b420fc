/*
 * Reads Atom: outside entries it takes the feed's logo. Inside an entry it takes the link chosen
 * by rel, the id as guid, summary or content as description, and the dates. Other elements, such
 * as title, go to the shared reader.
 */
package app.feed.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** Atom: feed/entry, with id, link elements, summary or content, and published or updated dates. */
public class AtomFetcher extends XmlFeedFetcher {
    public AtomFetcher(ApplicationContext app) {
        super(app, "feed", "entry");
    }

    @Override
    protected void read(XmlPullParser p, String name, FeedItem item, Feed feed) throws Exception {
        if (item == null) {
            if (name.equals("logo")) {
                feed.setImageLink(p.nextText().trim());
            }
            return;
        }
        switch (name) {
            case "link":
                String rel = p.getAttributeValue(null, "rel");
                // A rel of "enclosure" becomes media or image through setEnclosure; no rel or
                // "alternate" gives the article link; links with any other rel are skipped.
                if ("enclosure".equals(rel)) {
                    setEnclosure(item, p.getAttributeValue(null, "href"), p.getAttributeValue(null, "type"));
                } else if (rel == null || rel.equals("alternate")) {
                    item.setLink(p.getAttributeValue(null, "href"));
                }
                break;
            case "id":
                item.setGuid(p.nextText().trim());
                break;
            case "summary":
            case "content":
                // Whichever of summary and content comes later in the entry wins.
                item.setDescription(p.nextText());
                break;
            case "published":
            case "updated":
                // published always wins: updated is kept only while no date has been read.
                // Example: updated then published gives published; published then updated keeps
                // published.
                if (item.getPubDate() == null || name.equals("published")) {
                    item.setPubDate(parseDate(p.nextText(), ISO_8601));
                }
                break;
            default:
                super.read(p, name, item, feed);
                break;
        }
    }
}
