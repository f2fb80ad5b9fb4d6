/*
 * Builds a one-button alert dialog from a title and a message kept in the fragment's arguments, so
 * an instance must come from newInstance before it is shown.
 */
package com.ralsator.blueforcesmart.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/* Dialog with a title, a message and an OK button */
public class MessageDialog extends DialogFragment {
    private static final String KEY_TITLE = "TITLE";
    private static final String KEY_TEXT = "TEXT";

    /**
     * Arguments are kept by the fragment framework and handed back when the fragment is recreated,
     * unlike constructor parameters.
     */
    public static MessageDialog newInstance(String title, String text) {
        final MessageDialog messageDialog = new MessageDialog();
        final Bundle arguments = new Bundle();
        arguments.putString(KEY_TITLE, title);
        arguments.putString(KEY_TEXT, text);
        messageDialog.setArguments(arguments);
        return messageDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(KEY_TITLE))
                .setMessage(getArguments().getString(KEY_TEXT))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
