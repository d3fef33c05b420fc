package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/** The recent searches that the article lists save, offered as the search field's suggestions. */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public SuggestionProvider() {
        setupSuggestions("com.health.tv.malayalam.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
