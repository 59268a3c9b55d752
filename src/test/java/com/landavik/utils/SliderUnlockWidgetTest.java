package com.landavik.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SliderUnlockWidgetTest {
    int silent, unlockedCalls;

    @Test
    public void holdingAsksForTheSilentCountdownAndTheEndUnlocks() {
        SliderUnlockWidget slider = new SliderUnlockWidget(RuntimeEnvironment.getApplication());
        View red = new View(RuntimeEnvironment.getApplication());
        slider.setMax(100);
        slider.setRedComponentView(red);
        slider.setSliderUnlockListener(new SliderUnlockWidget.SliderListener() {
            @Override
            public void onSliderUnlocked(SliderUnlockWidget widget) {
                unlockedCalls++;
            }

            @Override
            public void onSilentCountdownRequested() {
                silent++;
            }
        });
        slider.onStartTrackingTouch(slider);
        assertEquals(1, silent);
        assertEquals(false, SliderUnlockWidget.unlocked);
        slider.setProgress(50);
        assertEquals(0.5f, red.getAlpha(), 0.001f);
        slider.onStopTrackingTouch(slider);
        assertEquals(true, SliderUnlockWidget.unlocked);
        assertEquals(0, slider.getProgress());
        assertEquals(0, unlockedCalls);

        slider.onStartTrackingTouch(slider);
        slider.onProgressChanged(slider, 100, true);
        assertEquals(1, unlockedCalls);
        assertEquals(true, SliderUnlockWidget.unlocked);
    }
}
