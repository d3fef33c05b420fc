/*
 * Keeps one helper for each RecyclerView in the view's tag, so addTo returns the same helper on
 * later calls. Each row, as it is attached, gets click and long-click handlers that read the
 * listeners set at that moment and pass on the row's adapter position.
 */
package app.feed.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.health.tv.malayalam.R;

/** Item clicks and long clicks for a RecyclerView's rows. */
public class RecyclerItemClickSupport {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    private RecyclerItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Stored here so that addTo returns this helper instead of building another one.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // The listener is read when the click happens, so setting or replacing it later
                // also reaches rows already on screen.
                view.setOnClickListener(v -> {
                    if (clickListener != null) {
                        clickListener.onItemClicked(RecyclerItemClickSupport.this.recyclerView, position(v), v);
                    }
                });
                // With no long-click listener the long click is reported as not handled (false).
                view.setOnLongClickListener(v -> longClickListener != null
                        && longClickListener.onItemLongClicked(RecyclerItemClickSupport.this.recyclerView, position(v), v));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    private int position(View v) {
        // While a row's update is pending this can be RecyclerView.NO_POSITION (-1), and it is
        // passed on unchanged.
        return recyclerView.getChildViewHolder(v).getAdapterPosition();
    }

    public static RecyclerItemClickSupport addTo(RecyclerView view) {
        RecyclerItemClickSupport support = (RecyclerItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new RecyclerItemClickSupport(view);
    }

    public RecyclerItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    public RecyclerItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
        return this;
    }
}
