package com.landavik.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * The emergency slider. Touching the thumb asks for the silent-alert countdown, which runs while
 * the thumb is held; swiping it to the end unlocks the slider. Letting go before the end sends it
 * back to the start. The red view behind it shows more as the thumb moves on.
 */
public class SliderUnlockWidget extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface SliderListener {
        void onSliderUnlocked(SliderUnlockWidget widget);

        void onSilentCountdownRequested();
    }

    /** True once the thumb is let go or has reached the end; the silent countdown stops then. */
    public static boolean unlocked = true;
    private SliderListener listener;
    private View redComponentView;

    public SliderUnlockWidget(Context context) {
        super(context);
        setOnSeekBarChangeListener(this);
    }

    public SliderUnlockWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);
    }

    public void setSliderUnlockListener(SliderListener listener) {
        this.listener = listener;
    }

    public void setRedComponentView(View redComponentView) {
        this.redComponentView = redComponentView;
    }

    public void setThumbPosition(int position) {
        setProgress(position);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        unlocked = false;
        if (listener != null) {
            listener.onSilentCountdownRequested();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (redComponentView != null) {
            // Alpha follows progress: max 100 at progress 25 gives 0.25. A max of 0 gives 0
            // instead of dividing by zero.
            redComponentView.setAlpha(getMax() == 0 ? 0 : (float) progress / getMax());
        }
        // fromUser leaves out setThumbPosition, and the unlocked check lets this fire once per
        // touch.
        if (fromUser && progress == getMax() && !unlocked) {
            unlocked = true;
            if (listener != null) {
                listener.onSliderUnlocked(this);
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        unlocked = true;
        // At the end the thumb stays; setProgress(0) reruns onProgressChanged with fromUser false,
        // fading the red view out without unlocking.
        if (getProgress() < getMax()) {
            setProgress(0);
        }
    }
}
