package com.ralvabex.mybubblz.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

// Height animations for views that open up, like a feed's text shown in full
public class ViewAnimationUtils {

    private static final long EXPAND_DURATION = 300;

    /**
     * Grows a view from its current height to the height of its content, then leaves it wrapping its
     * content. The content may still change right after this call (the full text set after it is
     * measured on the first frame).
     *
     * @param view the view to open.
     */
    public void expand(final View view) {
        final int startHeight = view.getVisibility() == View.VISIBLE ? view.getHeight() : 0;
        view.setVisibility(View.VISIBLE);
        if (view.getLayoutParams() == null) {
            return;
        }
        Animation animation = new Animation() {
            private int targetHeight = -1;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params == null) {
                    return;
                }
                if (targetHeight < 0) {
                    targetHeight = measureContentHeight(view);
                }
                if (interpolatedTime >= 1f || targetHeight <= startHeight) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    params.height = startHeight + (int) ((targetHeight - startHeight) * interpolatedTime);
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(EXPAND_DURATION);
        view.startAnimation(animation);
    }

    private static int measureContentHeight(View view) {
        int width = view.getWidth();
        int widthSpec = width > 0
                ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }
}
