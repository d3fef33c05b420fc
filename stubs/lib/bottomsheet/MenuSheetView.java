package bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

/**
 * Stand-in for the bottom-sheet menu view of an unknown, unserved library: it lists a menu
 * resource's items, less the ones to skip, one row each; a tap on an enabled row calls the listener.
 */
public class MenuSheetView extends LinearLayout {
    /** How the items are laid out. */
    public enum MenuType { LIST }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener listener;
    private final boolean dark;

    public MenuSheetView(Context context, MenuType type, String title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        this.dark = dark;
        if (title != null) {
            addView(row(title, false));
        }
    }

    /** Shows the items of menuRes whose ids are not in skipIds. */
    public void inflateMenu(int menuRes, List<Integer> skipIds) {
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new android.view.MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && !skipIds.contains(item.getItemId())) {
                TextView row = row(item.getTitle(), item.isEnabled());
                if (item.isEnabled()) {
                    row.setOnClickListener(v -> listener.onMenuItemClick(item));
                }
                addView(row);
            }
        }
    }

    private TextView row(CharSequence text, boolean enabled) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setTextColor(!enabled ? Color.GRAY : dark ? Color.WHITE : Color.BLACK);
        return row;
    }
}
