package com.appyet.metadata;

public class MetadataTheme {
    /** The action bar colour as #RRGGBB. */
    public String ActionBarBgColor;
    public boolean IsDark;
}
