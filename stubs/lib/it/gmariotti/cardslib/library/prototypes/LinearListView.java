package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

/** Stand-in for cardslib's LinearListView (not served): a CardWithList's rows, one under the other. */
public class LinearListView extends LinearLayout {
    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /** Shows the card's rows; a tap on a row calls its OnItemClickListener. */
    public void setCard(CardWithList card) {
        removeAllViews();
        List<CardWithList.ListObject> children = card.getChildren();
        for (int i = 0; i < children.size(); i++) {
            CardWithList.ListObject child = children.get(i);
            View row = LayoutInflater.from(getContext()).inflate(card.getChildLayoutId(), this, false);
            row = card.setupChildView(i, child, row, this);
            int position = i;
            row.setOnClickListener(v -> {
                if (child.getOnItemClickListener() != null) {
                    child.getOnItemClickListener().onItemClick(this, v, position, child);
                }
            });
            addView(row);
        }
    }
}
