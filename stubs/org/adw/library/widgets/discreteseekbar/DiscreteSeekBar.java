/*
 * Stand-in for DiscreteSeekBar (org.adw.library.widgets.discreteseekbar), which no registry here serves:
 * a plain SeekBar whose range may start below zero (android:min/max, or the library's dsb_min, dsb_max and
 * dsb_value attributes), reporting to the library's listener.
 */
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Extends SeekBar, unlike the library's DiscreteSeekBar, which extends View, so SeekBar methods
 * called on it work with this stub only.
 */
public class DiscreteSeekBar extends SeekBar {

    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            int max = attrs.getAttributeIntValue(APP_NS, "dsb_max", getMax());
            int min = attrs.getAttributeIntValue(APP_NS, "dsb_min", getMin());
            setMax(Math.max(min, max));
            setMin(min);
            setProgress(attrs.getAttributeIntValue(APP_NS, "dsb_value", Math.max(min, getProgress())));
        }
    }

    public void setOnProgressChangeListener(final OnProgressChangeListener listener) {
        if (listener == null) {
            setOnSeekBarChangeListener(null);
            return;
        }
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(DiscreteSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(DiscreteSeekBar.this);
            }
        });
    }

    public interface OnProgressChangeListener {

        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }
}
