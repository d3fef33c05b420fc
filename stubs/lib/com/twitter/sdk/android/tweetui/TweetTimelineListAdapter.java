package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Twitter Kit's TweetTimelineListAdapter: one row per tweet of a timeline (author's
 * name in bold, then the text) in the colours of a style's android:textColor and android:background.
 * It loads the timeline when built, and again on refresh, off the main thread; the tweets and the
 * callback's answer are delivered on the main thread.
 */
public class TweetTimelineListAdapter extends BaseAdapter {
    private final Context context;
    private final Timeline timeline;
    private final int textColor;
    private final int backgroundColor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<Tweet> tweets = new ArrayList<>();

    private TweetTimelineListAdapter(Context context, Timeline timeline, int styleResId) {
        this.context = context;
        this.timeline = timeline;
        TypedArray a = context.obtainStyledAttributes(styleResId, new int[] { android.R.attr.textColor, android.R.attr.background });
        textColor = a.getColor(0, Color.BLACK);
        backgroundColor = a.getColor(1, Color.WHITE);
        a.recycle();
    }

    /** Loads the timeline anew; on success the rows show what it gave. The callback may be null. */
    public void refresh(final Callback<TimelineResult<Tweet>> callback) {
        new Thread(() -> {
            Runnable answer;
            try {
                List<Tweet> loaded = timeline.load();
                answer = () -> {
                    tweets = loaded;
                    notifyDataSetChanged();
                    if (callback != null) {
                        callback.success(new Result<>(new TimelineResult<>(loaded)));
                    }
                };
            } catch (RuntimeException e) {
                TwitterException failure = e instanceof TwitterException ? (TwitterException) e : new TwitterException(e.getMessage(), e);
                answer = () -> {
                    Twitter.logError(failure);
                    if (callback != null) {
                        callback.failure(failure);
                    }
                };
            }
            mainHandler.post(answer);
        }).start();
    }

    /**
     * The count is only what the last load gave: Twitter Kit's adapter also loads older tweets as
     * rows near the end, but this one never pages.
     */
    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public Tweet getItem(int position) {
        return tweets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return tweets.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are plain TextViews with no avatar, media or like and retweet buttons, unlike the
        // tweet views Twitter Kit's adapter shows.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setTextColor(textColor);
        row.setBackgroundColor(backgroundColor);
        Tweet tweet = getItem(position);
        SpannableStringBuilder text = new SpannableStringBuilder(tweet.user.name);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        row.setText(text.append('\n').append(tweet.text));
        return row;
    }

    public static class Builder {
        private final Context context;
        private Timeline timeline;
        private int styleResId;
        private Callback<Tweet> actionCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTimeline(Timeline timeline) {
            this.timeline = timeline;
            return this;
        }

        public Builder setViewStyle(int styleResId) {
            this.styleResId = styleResId;
            return this;
        }

        /** For the actions on a tweet (like, retweet), which the stand-in's rows do not offer. */
        public Builder setOnActionCallback(Callback<Tweet> actionCallback) {
            this.actionCallback = actionCallback;
            return this;
        }

        public TweetTimelineListAdapter build() {
            TweetTimelineListAdapter adapter = new TweetTimelineListAdapter(context, timeline, styleResId);
            adapter.refresh(null);
            return adapter;
        }
    }
}
