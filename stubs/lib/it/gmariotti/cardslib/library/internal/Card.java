package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/** Stand-in for cardslib's Card (not served): a card's context and its header. */
public class Card {
    protected Context mContext;
    protected CardHeader mCardHeader;

    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }

    public void addCardHeader(CardHeader header) {
        mCardHeader = header;
    }
}
