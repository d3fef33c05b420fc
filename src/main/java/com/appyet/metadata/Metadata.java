/*
 * Maps assets/metadata.json onto public fields with Gson, so the field names must match the JSON
 * keys exactly. load throws IllegalStateException if the asset is missing or cannot be parsed. The
 * two lookups scan their lists for a guid and return null when none matches.
 */
package com.appyet.metadata;

import android.content.Context;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's own data, read once from assets/metadata.json: its modules, their feeds, queries,
 * Twitter and forum settings, and the theme.
 */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public MetadataTheme MetadataTheme;
    /**
     * These lists start empty, so a key missing from the JSON leaves an empty list rather than
     * null.
     */
    public List<MetadataModule> MetadataModules = new ArrayList<>();
    public List<MetadataModuleFeed> MetadataModuleFeeds = new ArrayList<>();
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls = new ArrayList<>();
    public List<MetadataModuleTwitter> MetadataModuleTwitters = new ArrayList<>();
    public List<MetadataModuleForum> MetadataModuleForums = new ArrayList<>();

    public static Metadata load(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Metadata.class);
        } catch (Exception e) {
            throw new IllegalStateException("assets/metadata.json", e);
        }
    }

    public MetadataModuleTwitter getTwitterMetadata(String moduleGuid) {
        for (MetadataModuleTwitter twitter : MetadataModuleTwitters) {
            // The comparison calls equals on the entry's Guid, so an entry with a null Guid
            // throws.
            if (twitter.Guid.equals(moduleGuid)) {
                return twitter;
            }
        }
        return null;
    }

    public MetadataModuleForum getForumMetadata(String moduleGuid) {
        for (MetadataModuleForum forum : MetadataModuleForums) {
            if (forum.Guid.equals(moduleGuid)) {
                return forum;
            }
        }
        return null;
    }
}
