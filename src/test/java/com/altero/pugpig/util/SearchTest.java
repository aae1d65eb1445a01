/*
 * Checks that MarkupSearcher matches text in any letter case across tags while skipping markup.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void matchesTextAcrossTagsIgnoringCase() {
        String m = "<p class=\"word\">A WoR<b>d</b></p><script>word</script> word";
        MarkupSearcher s = (MarkupSearcher) new MarkupSearcher().initWithNeedle("word", m);
        ArrayList first = s.nextMatch();
        // "WoR<b>d" spans a tag, so the first match has two ranges, "WoR" and "d"; the class
        // attribute and the script text are not matched.
        assertEquals(2, first.size());
        int at = m.indexOf("WoR");
        assertArrayEquals(new int[]{at, at + 3}, (int[]) first.get(0));
        assertArrayEquals(new int[]{m.indexOf("d</b>"), m.indexOf("d</b>") + 1}, (int[]) first.get(1));
        // The next match is the trailing " word".
        assertArrayEquals(new int[]{m.length() - 4, m.length()}, (int[]) s.nextMatch().get(0));
        assertNull(s.nextMatch());
        // An empty needle finds nothing.
        assertNull(((MarkupSearcher) new MarkupSearcher().initWithNeedle("", m)).nextMatch());
    }
}
