/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview), which no registry here serves: an ImageView
 * that zooms with a pinch or a double tap and pans while zoomed; a single tap stays a click.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MID_SCALE = 2f;
    private static final float MAX_SCALE = 3f;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private float scale = MIN_SCALE;

    public PhotoView(Context context) {
        super(context);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap only switches between 1x and 2x here, whereas PhotoView steps through
                // its medium and maximum scales before returning to the minimum.
                setZoom(scale > MIN_SCALE ? MIN_SCALE : MID_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scale <= MIN_SCALE) {
                    return false;
                }
                pan(-distanceX, -distanceY);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (scale > MIN_SCALE && getParent() != null) {
            // While zoomed the gestures are the photo's, not the list's around it
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private void setZoom(float newScale, float focusX, float focusY) {
        newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, newScale));
        if (newScale == MIN_SCALE) {
            setTranslationX(0);
            setTranslationY(0);
        } else {
            // Keep the point under the fingers where it is
            float ratio = newScale / scale;
            float pivotX = getWidth() / 2f;
            float pivotY = getHeight() / 2f;
            setTranslationX(getTranslationX() - (focusX - pivotX) * (ratio - 1) * scale);
            setTranslationY(getTranslationY() - (focusY - pivotY) * (ratio - 1) * scale);
        }
        scale = newScale;
        // The stub zooms by scaling and moving the whole view, whereas PhotoView zooms the image
        // inside the view's bounds through the image matrix.
        setScaleX(scale);
        setScaleY(scale);
        pan(0, 0);
    }

    // Moves the zoomed photo, never past its edges
    private void pan(float dx, float dy) {
        float maxX = getWidth() * (scale - 1) / 2f;
        float maxY = getHeight() * (scale - 1) / 2f;
        setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() + dx * scale)));
        setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() + dy * scale)));
    }
}
