/*
 * Builds a one-button alert dialog that shows a help text. newInstance puts the text into the
 * fragment's arguments bundle. onCreateDialog reads it back from there each time the dialog is
 * created, so the text is still there when the fragment is recreated from its arguments.
 */
package net.dratero.photostopc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Shows a step's help text with an OK button.
 */
public class HelpDialog extends SherlockDialogFragment {
    private static final String KEY_HELPTEXT = "helpText";

    public static HelpDialog newInstance(String helpText) {
        HelpDialog dialog = new HelpDialog();
        Bundle args = new Bundle();
        args.putString(KEY_HELPTEXT, helpText);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(KEY_HELPTEXT))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
