/*
 * Moves focus through the four confirmation-code fields. One watcher is attached to each field and
 * holds that field plus a root view in which to find the next field. The listener is static, so it
 * is shared by every watcher. The last one bound wins, and it hears every change to any field,
 * deletions included.
 */
package com.ralvabex.mybubblz.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.ralvabex.mybubblz.R;

// One digit a field in the four confirmation-code fields: a typed digit moves on to the next field
public class GenericTextWatcher implements TextWatcher {

    public interface OnCodeChangedListener {
        void onCodeChanged();
    }

    /**
     * This is static and so shared by all watchers. It stays bound until replaced, and
     * bindListener(null) stops the callbacks.
     */
    private static OnCodeChangedListener listener;

    private final View view;
    private final EditText editText;

    public GenericTextWatcher(View view, EditText editText) {
        this.view = view;
        this.editText = editText;
    }

    public static void bindListener(OnCodeChangedListener codeChangedListener) {
        listener = codeChangedListener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Only a field holding exactly one char moves focus. Clearing a field leaves focus where
        // it is.
        if (editable.length() == 1) {
            int next = 0;
            // The fourth field has no case, so next stays 0 and focus does not move.
            switch (editText.getId()) {
                case R.id.confirmationCode1:
                    next = R.id.confirmationCode2;
                    break;
                case R.id.confirmationCode2:
                    next = R.id.confirmationCode3;
                    break;
                case R.id.confirmationCode3:
                    next = R.id.confirmationCode4;
                    break;
            }
            if (next != 0) {
                // The next field must be inside view. findViewById returns null otherwise.
                view.findViewById(next).requestFocus();
            }
        }
        if (listener != null) {
            // This runs after the focus move, on any length, including an emptied field.
            listener.onCodeChanged();
        }
    }
}
