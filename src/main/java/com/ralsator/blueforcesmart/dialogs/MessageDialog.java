package com.ralsator.blueforcesmart.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/* Dialog with a title, a message and an OK button */
public class MessageDialog extends DialogFragment {
    private static final String KEY_TITLE = "TITLE";
    private static final String KEY_TEXT = "TEXT";

    public static MessageDialog newInstance(String title, String text) {
        final MessageDialog mMessageDialog = new MessageDialog();
        final Bundle mArguments = new Bundle();
        mArguments.putString(KEY_TITLE, title);
        mArguments.putString(KEY_TEXT, text);
        mMessageDialog.setArguments(mArguments);
        return mMessageDialog;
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
