/*
 * Reads RDF: an item's rdf:about attribute becomes its guid, and every other element, including
 * dc:date, goes to the shared reader.
 */
package app.feed.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** RDF (RSS 1.0): rdf:RDF with item elements, each named by its rdf:about, dated by dc:date. */
public class RdfFetcher extends XmlFeedFetcher {
    private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    public RdfFetcher(ApplicationContext app) {
        super(app, "RDF", "item");
    }

    @Override
    protected void read(XmlPullParser p, String name, FeedItem item, Feed feed) throws Exception {
        if (item != null && name.equals("item")) {
            // The parser processes namespaces, so the attribute is looked up by the RDF namespace
            // URI rather than by the rdf prefix.
            item.setGuid(p.getAttributeValue(RDF_NS, "about"));
        } else {
            super.read(p, name, item, feed);
        }
    }
}
