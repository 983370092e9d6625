package com.ralvabex.mybubblz.utils.attach;

import android.text.style.ClickableSpan;
import android.view.View;

// A link in a text that opens something inside the app instead of the browser
public class InternalURLSpan extends ClickableSpan {
    private final View.OnClickListener listener;

    public InternalURLSpan(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onClick(widget);
        }
    }
}
