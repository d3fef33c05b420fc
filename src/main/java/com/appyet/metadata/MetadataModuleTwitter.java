/*
 * Twitter settings for one module, found by Guid through Metadata.getTwitterMetadata.
 */
package com.appyet.metadata;

public class MetadataModuleTwitter {
    public String Guid;
    public String ConsumerKey;
    public String ConsumerSecret;
    /** User, Search, Collection or List. */
    public String TimelineType;
    public String TimelineTypeValue1;
    public String TimelineTypeValue2;
}
