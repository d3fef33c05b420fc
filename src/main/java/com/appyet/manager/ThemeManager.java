package com.appyet.manager;

import android.graphics.Color;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

import app.core.util.ColorUtils;

/** The theme of the metadata: dark or light, and the action bar colour. */
public class ThemeManager {
    private final ApplicationContext app;

    public ThemeManager(ApplicationContext app) {
        this.app = app;
    }

    public boolean isDarkTheme() {
        return getThemeMetadata().IsDark;
    }

    public MetadataTheme getThemeMetadata() {
        return app.metadata.MetadataTheme;
    }

    /** Gives the toolbar the action bar colour and a title colour that reads on it. */
    public void styleToolbar(Toolbar toolbar) {
        int background = Color.parseColor(getThemeMetadata().ActionBarBgColor);
        toolbar.setBackgroundColor(background);
        toolbar.setTitleTextColor(ColorUtils.getContrastColor(background));
    }

    /** Gives the snackbar the action bar colour and a text colour that reads on it. */
    public void styleSnackbar(Snackbar snackbar) {
        int background = Color.parseColor(getThemeMetadata().ActionBarBgColor);
        snackbar.getView().setBackgroundColor(background);
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        text.setTextColor(ColorUtils.getContrastColor(background));
        snackbar.setActionTextColor(ColorUtils.getContrastColor(background));
    }
}
