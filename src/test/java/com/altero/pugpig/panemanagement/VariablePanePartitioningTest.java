/*
 * Tests VariablePanePartitioning for a three-page document whose page 1 is wider than one view.
 * Measuring page 1 at a 320 px width turns its 961 px scroll range into three panes, so
 * orientation 1 holds 1 + 3 + 1 = 5 panes while orientation 2 keeps one pane per page. The test
 * then checks the pane-to-page mappings and the frame displayWebView gives the view in its
 * AbsoluteLayout.
 */
package com.altero.pugpig.panemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.AbsoluteLayout;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VariablePanePartitioningTest {

    @Test
    public void pageSpansThePanesItsContentNeeds() {
        VariablePanePartitioning panes = new VariablePanePartitioning();
        // Only numberOfPages matters here; the URL lookups are never used by the checks.
        panes.setDataSource(new DocumentDataSource() {
            public int numberOfPages() { return 3; }
            public URL urlForPageNumber(int pageNumber) { return null; }
            public int pageNumberForURL(URL url) { return -1; }
        });
        // Page 1 is three view widths wide, plus a pixel of rounding.
        WebView page1 = new WebView(RuntimeEnvironment.getApplication()) {
            // 961 / 320 is just over 3, and the one pixel over is treated as rounding, so the page
            // still takes 3 panes rather than 4.
            protected int computeHorizontalScrollRange() { return 961; }
        };
        // The tag gives the view's page number, since layoutWebView's only int argument is the
        // orientation.
        page1.setTag(1);
        Size size = new Size(320, 480);

        assertTrue(panes.layoutWebView(page1, size, 1));
        // Repeating the layout with the same size and width returns false.
        assertFalse(panes.layoutWebView(page1, size, 1));
        // In orientation 1, page 0 takes pane 0, page 1 takes panes 1 to 3 and page 2 takes pane
        // 4. Orientation 2 was never measured, so its 3 pages keep one pane each.
        assertEquals(5, panes.numberOfPanesInOrientation(1));
        assertEquals(3, panes.numberOfPanesInOrientation(2));
        assertEquals(1, panes.pageForPaneNumber(3, 1));
        assertEquals(2, panes.pageForPaneNumber(4, 1));
        assertEquals(4, panes.paneForPageNumber(2, 1));
        // Pane 3 is the third pane of page 1, so its offset within the page is 2.
        assertEquals(2, panes.offsetForPaneNumber(3, 1));

        // The view starts at the page's first pane and spans its three.
        new AbsoluteLayout(RuntimeEnvironment.getApplication()).addView(page1, new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
        panes.displayWebView(page1, 1, size, 1);
        AbsoluteLayout.LayoutParams frame = (AbsoluteLayout.LayoutParams) page1.getLayoutParams();
        assertEquals(320, frame.x);
        // x is pane 1 × 320, and the width is 3 panes × 320; the extra pixel of content is not
        // added.
        assertEquals(960, frame.width);
    }
}
