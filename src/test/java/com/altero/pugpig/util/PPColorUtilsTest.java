/*
 * Checks the colour string forms PPColorUtils parses and the text colour it picks for a
 * background.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PPColorUtilsTest {

    @Test
    public void parsesTheStringFormsTheSettingsUse() {
        // Each hex digit of "#abc" is doubled, giving AA, BB and CC.
        assertEquals(Color.rgb(0xAA, 0xBB, 0xCC), PPColorUtils.colorFromString("#abc"));
        // The 0x form puts alpha first.
        assertEquals(Color.argb(0x64, 0x18, 0x18, 0x18), PPColorUtils.colorFromString("0x64181818"));
        // Red 300 is clamped to 255, and alpha 0.5 becomes 128.
        assertEquals(Color.argb(128, 255, 0, 10), PPColorUtils.colorFromString("rgba(300, 0, 10, 0.5)"));
        assertEquals(PPColorUtils.NO_COLOR_PROVIDED, PPColorUtils.colorFromString(""));
        assertEquals(PPColorUtils.NO_COLOR_PROVIDED, PPColorUtils.colorFromString("not a colour"));
    }

    @Test
    public void brightYellowBackgroundTakesDarkText() {
        assertEquals(Color.BLACK, PPColorUtils.textColorForBackgroundColor(Color.YELLOW));
    }
}
