/*
 * Checks the splitting and parsing helpers of StringUtils and PPStringUtils on the inputs their
 * callers pass.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void splitsAndParsesAsTheCallersExpect() {
        // PPDictionaryUtils packs a terminator after every entry: the last part is empty
        assertEquals(Arrays.asList("a:1", "b:2", ""), StringUtils.componentsSeparatedByString("a:1|b:2|", "|"));
        // Pieces keep their spaces; nothing is trimmed.
        assertEquals(Arrays.asList(" max-age=60", " no-store"), StringUtils.componentsSeparatedByString(" max-age=60, no-store", ","));
        assertNull(StringUtils.componentsSeparatedByString(null, ":"));
        // XPath results and header values may be missing or not numbers
        assertEquals(0, StringUtils.stringIntegerValue(null));
        assertEquals(0, StringUtils.stringIntegerValue("none"));
        // Leading spaces are skipped and parsing stops at the comma, giving 120.
        assertEquals(120, StringUtils.stringIntegerValue(" 120, private"));
        assertEquals(-3, StringUtils.stringIntegerValue("-3"));
        // Only the last path component is looked at, so the dot in "a.b" gives no extension for
        // "issue".
        assertEquals("zip", StringUtils.stringPathExtension("/a.b/issue.zip"));
        assertEquals("", StringUtils.stringPathExtension("/a.b/issue"));
        assertEquals("issue", PPStringUtils.lastPathComponent("/a.b/issue"));
    }
}
