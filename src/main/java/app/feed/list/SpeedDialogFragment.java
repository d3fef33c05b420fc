/*
 * Shows the layout names as a single-choice list with the module's current layout checked. Picking
 * one stores it for moduleId in the application's article store, hands it to listener and closes
 * the dialog. The caller sets moduleId, module and listener before showing, and may add a dismiss
 * listener that hears every dismissal.
 */
package app.feed.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.health.tv.malayalam.R;

import java.util.Arrays;

/** The layout picker of an article list: keeps the module's new layout and tells the listener. */
public class SpeedDialogFragment extends DialogFragment {
    public interface Listener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public Listener listener;
    private DialogInterface.OnDismissListener dismissListener;

    public static SpeedDialogFragment newInstance() {
        return new SpeedDialogFragment();
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // layout_values and layout_entries are read by the same index, so the two arrays must list
        // their layouts in the same order.
        String[] layouts = getResources().getStringArray(R.array.layout_values);
        // With no module, or with a layout missing from layout_values, indexOf gives -1 and
        // nothing is checked.
        int checked = module == null ? -1 : Arrays.asList(layouts).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.layout_entries, checked, (dialog, which) -> {
                    ((ApplicationContext) requireContext().getApplicationContext()).articleStore.setModuleLayout(moduleId, layouts[which]);
                    listener.onLayoutSelected(layouts[which]);
                    dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
