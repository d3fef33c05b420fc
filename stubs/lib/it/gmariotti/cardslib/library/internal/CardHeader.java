package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Stand-in for cardslib's CardHeader (not served): a title and the layout the card view inflates for it. */
public class CardHeader {
    protected Context mContext;
    protected int mInnerLayout;
    protected String mTitle;

    public CardHeader(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** Fills the inflated inner layout; the card view calls it. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
