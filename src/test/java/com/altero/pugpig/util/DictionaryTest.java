/*
 * Checks that a Dictionary written to a plist file and read back keeps each value's type: dates,
 * byte arrays, lists of dictionaries, nested dictionaries, floats, integers, booleans and URLs.
 * Also checks that a packed dictionary unpacks into a map of strings.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileRoundTripKeepsTheValueTypes() throws Exception {
        // A fixed instant, so equality after the round trip is exact.
        Date date = new Date(1419984000000L);
        URL url = new URL("http://127.0.0.1/issues/one/page1.html");
        ArrayList<Dictionary> list = new ArrayList<Dictionary>();
        list.add(Dictionary.withObject("first", "title"));
        Dictionary nested = new Dictionary();
        // 0.25 is exact in binary floating point, so a delta of 0 is enough.
        nested.setFloat(0.25f, "fractionalSize");

        Dictionary d = new Dictionary();
        d.setObject(date, "lastModified");
        d.setObject(new byte[] {1, 2, 3}, "hash");
        d.setObject(list, "entries");
        d.setObject(nested, "info");
        d.setInteger(7, "pageNumber");
        d.setBool(true, "downloaded");
        d.setURLString(url, "url");
        // A null URL is stored; it should read back as null.
        d.setURLString(null, "coverURL");

        String path = new File(folder.getRoot(), "state.plist").getPath();
        // writeToFile answers true when the write succeeded.
        assertTrue(d.writeToFile(path));
        Dictionary back = Dictionary.withContentsOfFile(path);

        assertEquals(date, (Date) back.objectForKey("lastModified"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) back.objectForKey("hash"));
        ArrayList<?> entries = (ArrayList<?>) back.objectForKey("entries");
        assertEquals("first", ((Dictionary) entries.get(0)).objectForKey("title"));
        Dictionary info = (Dictionary) back.objectForKey("info");
        assertEquals(0.25f, ((Number) info.objectForKey("fractionalSize")).floatValue(), 0);
        assertEquals(7, back.integerForKey("pageNumber"));
        // The flag must come back as a Boolean, not as a number.
        assertTrue(back.objectForKey("downloaded") instanceof Boolean);
        assertTrue(back.boolForKey("downloaded"));
        // PPUniquePageToken reads the URL with objectForKey, Document with URLStringForKey
        assertEquals(url.toString(), ((URL) back.objectForKey("url")).toString());
        assertEquals(url.toString(), back.URLStringForKey("url").toString());
        assertNull(back.URLStringForKey("coverURL"));

        // A missing file yields null rather than an exception.
        assertNull(Dictionary.withContentsOfFile(new File(folder.getRoot(), "missing").getPath()));
    }

    @Test
    public void packedDictionaryConvertsToAStringMap() {
        Dictionary d = Dictionary.withObject("first", "title");
        d.setBool(true, "downloaded");
        // Packs to a string, unpacks again and flattens every value to a string, so true becomes
        // "true".
        HashMap<String, String> map = PPDictionaryUtils.convertToStringMap(PPDictionaryUtils.unpackDictionary(PPDictionaryUtils.packDictionary(d)));

        assertEquals("first", map.get("title"));
        assertEquals("true", map.get("downloaded"));
    }
}
