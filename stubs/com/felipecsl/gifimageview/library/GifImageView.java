/*
 * Stand-in for GifImageView (com.felipecsl.gifimageview.library), which no registry here serves: a plain
 * ImageView. The app puts the picture in with Ion, so starting the animation starts whatever animated
 * drawable it holds; the stop listener hears when the view is taken off the window.
 */
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    private boolean animating;
    private OnAnimationStop onAnimationStop;

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAnimation() {
        animating = true;
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    public boolean isAnimating() {
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            return animating && ((Animatable) drawable).isRunning();
        }
        return animating;
    }

    public void setOnAnimationStop(OnAnimationStop onAnimationStop) {
        this.onAnimationStop = onAnimationStop;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!animating) {
            return;
        }
        animating = false;
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).stop();
        }
        if (onAnimationStop != null) {
            onAnimationStop.onAnimationStop();
        }
    }

    public interface OnAnimationStop {

        void onAnimationStop();
    }
}
