package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/** Stand-in for cardslib's CardViewNative (not served): shows a card's header and, for a CardWithList, its rows. */
public class CardViewNative extends LinearLayout {
    protected Card mCard;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return mCard;
    }

    /**
     * Shows only the header and list rows; cardslib's view also lays out a thumbnail and an
     * expandable area, which this one never does.
     */
    public void setCard(Card card) {
        mCard = card;
        removeAllViews();
        CardHeader header = card.getCardHeader();
        if (header != null) {
            View view = LayoutInflater.from(getContext()).inflate(header.getInnerLayout(), this, false);
            header.setupInnerViewElements(this, view);
            addView(view);
        }
        if (card instanceof CardWithList) {
            LinearListView list = new LinearListView(getContext());
            list.setCard((CardWithList) card);
            addView(list);
        }
    }

    /** Shows another card in place of this one's. */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
