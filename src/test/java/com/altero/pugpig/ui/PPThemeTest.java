package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Color;

import com.altero.pugpig.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PPThemeTest {

    @Test
    public void readsTheShippedThemeWithItsDefaults() {
        Application.initialise(RuntimeEnvironment.getApplication());
        Theme.sharedInstance = new Theme();
        PPTheme theme = PPTheme.currentTheme();
        assertSame(theme, Theme.currentTheme());
        assertFalse(theme.isTablet());

        assertEquals(Color.parseColor("#607D8B"), theme.colorForKey("Picker.FilterTabs.BackgroundColor"));
        assertEquals(Color.WHITE, theme.colorForKey("Picker.FilterTabs.TextColor", Color.RED));
        assertEquals(0x00010101, theme.colorForKey("Picker.NoSuchColor"));
        assertEquals(Color.RED, theme.colorForKey("Picker.NoSuchColor", Color.RED));

        assertEquals(theme.scaleToDisplaySize(14), theme.fontForKey("Picker.FilterTabs.Font", 30).size, 0.01f);
        assertEquals(theme.scaleToDisplaySize(12), theme.fontForKey("Picker.NoSuchFont", 12).size, 0.01f);
        assertNull(theme.fontForKeyIfItExists("Picker.NoSuchFont", 12));
        assertEquals(true, theme.booleanForKey("Picker.NoSuchFlag", true));

        assertEquals(Color.BLACK, PPTheme.colorForBackgroundColor(0x00010101, Color.WHITE));
        assertEquals(Color.WHITE, PPTheme.colorForBackgroundColor(0x00010101, Color.BLACK));
        assertEquals(Color.RED, PPTheme.colorForBackgroundColor(Color.RED, Color.BLACK));
    }
}
