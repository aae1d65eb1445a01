/*
 * Checks the paywall's panel layout and its purchase button against a paid fake document, and that
 * a shown paywall stops the pager tied to it from taking touches.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaywallViewTest {

    @Test
    public void showsThePageAndBuysTheIssueWhileThePagerWaits() {
        Application.initialise(RuntimeEnvironment.getApplication());
        PaywallView paywall = new PaywallView(RuntimeEnvironment.getApplication());
        PPDocumentActionsViewTest.Doc doc = new PPDocumentActionsViewTest.Doc(true);
        paywall.setDocument(doc);
        paywall.setTitle("Spring");
        paywall.setFormattedIntentInfo(new String[] {"Gardens", "Spring"});
        // A null author list hides the authors row, child 1 of the panel.
        paywall.setAuthors(null);
        paywall.setSummary("Flowers");

        LinearLayout panel = (LinearLayout) paywall.getChildAt(1);
        // The intent info parts are joined by a bar with three spaces on each side.
        assertEquals("Gardens   |   Spring", ((TextView) panel.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, panel.getChildAt(1).getVisibility());
        assertEquals("Flowers", ((TextView) panel.getChildAt(2)).getText().toString());
        ((LinearLayout) panel.getChildAt(3)).getChildAt(1).performClick();
        assertEquals(1, doc.downloads);

        // the pager takes no touches while the paywall is shown
        PagedDocControlEx pager = new PagedDocControlEx(RuntimeEnvironment.getApplication());
        paywall.setVisibility(View.VISIBLE);
        paywall.setWebViewUserInteraction(pager);
        // false means no view handled the down event.
        assertFalse(pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
    }
}
