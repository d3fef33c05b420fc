/*
 * Counts pages for a grid. A scroll that brings the last visible row within five of the end, after
 * the item count has grown, asks for the next page: 1, 2, and so on. reset starts again from zero.
 */
package app.feed.list;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Asks for the next page when the list is scrolled near its last row. */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int THRESHOLD = 5;
    private final GridLayoutManager layoutManager;
    private int page;
    private int previousCount;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    public void reset() {
        page = 0;
        previousCount = 0;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int count = layoutManager.getItemCount();
        // Example: with 20 items, row 15 visible gives 15 + 5 >= 20, so page 1 loads, and no
        // further call comes until the count passes 20.
        if (count > previousCount && layoutManager.findLastVisibleItemPosition() + THRESHOLD >= count) {
            previousCount = count;
            onLoadMore(++page);
        }
    }
}
