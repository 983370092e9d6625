/*
 * Stand-in for SwipyRefreshLayout (com.orangegangsters.github.swipyrefreshlayout.library), which no registry
 * here serves: a FrameLayout around its content. No pull gesture is followed; setRefreshing(true) starts a
 * refresh instead, telling the listener from which edge (srl_direction, "both" counting as the bottom), and
 * while refreshing a small spinner in the scheme's first colour shows at that edge.
 */
package com.orangegangsters.github.swipyrefreshlayout.library;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipyRefreshLayout extends FrameLayout {

    private final SwipyRefreshLayoutDirection direction;
    private OnRefreshListener listener;
    private boolean refreshing;
    private ProgressBar spinner;
    private int[] colors = new int[0];

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads only an srl_direction written on the element itself, so a value set through a
        // style falls back to BOTH; the library's view reads it as a styled attribute.
        direction = direction(attrs == null ? null
                : attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "srl_direction"));
    }

    private static SwipyRefreshLayoutDirection direction(String value) {
        if (value == null) {
            return SwipyRefreshLayoutDirection.BOTH;
        }
        switch (value.trim().toLowerCase()) {
            case "top":
            case "0":
                return SwipyRefreshLayoutDirection.TOP;
            case "bottom":
            case "1":
                return SwipyRefreshLayoutDirection.BOTTOM;
            default:
                return SwipyRefreshLayoutDirection.BOTH;
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first colour is used and the spinner stays that colour, while the library's spinner
     * cycles through every colour of the scheme.
     */
    public void setColorSchemeResources(int... colorResIds) {
        colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colors[i] = getContext().getResources().getColor(colorResIds[i], getContext().getTheme());
        }
        if (spinner != null && colors.length > 0) {
            spinner.setIndeterminateTintList(ColorStateList.valueOf(colors[0]));
        }
    }

    public void setRefreshing(boolean refreshing) {
        if (this.refreshing == refreshing) {
            return;
        }
        this.refreshing = refreshing;
        SwipyRefreshLayoutDirection edge = direction == SwipyRefreshLayoutDirection.TOP
                ? SwipyRefreshLayoutDirection.TOP : SwipyRefreshLayoutDirection.BOTTOM;
        if (refreshing && spinner == null) {
            spinner = new ProgressBar(getContext());
            spinner.setIndeterminate(true);
            if (colors.length > 0) {
                spinner.setIndeterminateTintList(ColorStateList.valueOf(colors[0]));
            }
            addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL | (edge == SwipyRefreshLayoutDirection.TOP ? Gravity.TOP : Gravity.BOTTOM)));
        }
        if (spinner != null) {
            spinner.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        }
        if (refreshing && listener != null) {
            listener.onRefresh(edge);
        }
    }

    public interface OnRefreshListener {

        void onRefresh(SwipyRefreshLayoutDirection direction);
    }
}
