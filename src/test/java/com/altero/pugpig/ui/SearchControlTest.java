/*
 * Checks that SearchControl finds a query in any letter case across several HTML pages, lists each
 * match and reports the chosen one. The pages helper writes each markup string to its own
 * temporary file and serves the URLs through an anonymous DocumentDataSource. The test then
 * reaches the private search bar by reflection, submits queries through the IME search action and
 * counts calls to the registered selected method.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.*;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.altero.pugpig.datasource.DocumentDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SearchControlTest {
    /**
     * Incremented by selected; the test expects 1 after a search and 2 after a row is tapped.
     */
    private int events;

    /** Pages of the given markup in files; also used by SoundPlayerControlTest. */
    public static DocumentDataSource pages(final String... html) throws Exception {
        final URL[] urls = new URL[html.length];
        for (int i = 0; i < html.length; i++) {
            File file = File.createTempFile("page", ".html");
            Files.write(file.toPath(), html[i].getBytes("UTF-8"));
            urls[i] = file.toURI().toURL();
        }
        return new DocumentDataSource() {
            public int numberOfPages() { return urls.length; }
            public URL urlForPageNumber(int n) { return urls[n]; }
            public int pageNumberForURL(URL url) { return -1; }
        };
    }

    @Test
    public void searchListsMatchesAndSelectingOneSendsEvent2() throws Exception {
        SearchControl control = new SearchControl(RuntimeEnvironment.getApplication());
        control.setDataSource(pages("<p>nothing</p>", "<h1>Word</h1><p>a word</p>", "<p>words</p>"));
        control.addActionForControlEvents(this, "selected", 2);
        Field f = SearchControl.class.getDeclaredField("searchBar");
        f.setAccessible(true);
        EditText bar = (EditText) f.get(control);
        ListView list = (ListView) control.getChildAt(1);

        // Three rows are expected: "Word" and "word" on page 1 and "words" on page 2, with none on
        // page 0; no result is chosen yet.
        bar.setText("WORD");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, events);
        assertTrue(control.currentResult().isEmptyResult());
        assertEquals(3, list.getCount());

        // Row 1 is the second match on page 1, the "word" in the paragraph, hence page 1 and index
        // 1.
        list.performItemClick(null, 1, 1);
        assertEquals(2, events);
        assertEquals(1, control.currentResult().pageNumber());
        assertEquals(1, control.currentResult().indexInPage());

        // An empty query empties the list.
        bar.setText("");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(0, list.getCount());
    }

    private void selected(SearchControl sender) {
        events++;
    }
}
