package com.appyet.metadata;

public class MetadataModuleForum {
    public String Guid;
    /** The forum's XML-RPC endpoint. */
    public String ForumUrl;
}
