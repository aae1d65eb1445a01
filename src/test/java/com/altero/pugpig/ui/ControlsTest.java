/*
 * Exercises several custom controls under Robolectric. The event manager is checked for dispatch
 * keyed by event bits, and the paging scroll view for where it settles and the order of its
 * delegate callbacks. The table view is checked for building rows through its data source and
 * filtering selection through its delegate, and the toolbar for how it places icons given before
 * layout. Every callback is written as text into one calls list, so each test asserts a whole
 * sequence at once.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpig.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so this log starts empty in each test.
     */
    private final ArrayList<String> calls = new ArrayList<String>();

    /**
     * Action targets are found by name; loaded receives the event's argument, while changed
     * receives the sender.
     */
    private void loaded(StringBuilder html) { calls.add("loaded " + html); }
    void changed(ControlsTest sender) { calls.add("changed"); }

    @Test
    public void eventManagerSendsByEventBits() {
        Control.EventManager em = new Control.EventManager(this);
        // loaded is registered for bits 4 and 8 together; the later removals strip one bit at a
        // time, so after removing 8 only 4 still fires.
        em.addActionForControlEvents(this, "loaded", 4 | 8);
        em.addActionForControlEvents(this, "changed", 2);
        // Bit 8 matches only loaded's mask, logging "loaded a".
        em.sendActionsForControlEvents(8, new StringBuilder("a"));
        em.sendActionsForControlEvents(2, null); // the owner is sent
        em.removeActionForControlEvents(this, "loaded", 8);
        // Nothing is logged: bit 8 is no longer in loaded's mask.
        em.sendActionsForControlEvents(8, new StringBuilder("b"));
        em.sendActionsForControlEvents(4, new StringBuilder("c"));
        em.removeActionForControlEvents(this, "loaded", 4);
        // Both bits are now gone from loaded and changed listens only on 2, so this adds nothing.
        em.sendActionsForControlEvents(4 | 8, new StringBuilder("d"));
        assertEquals("[loaded a, changed, loaded c]", calls.toString());
    }

    /**
     * Dispatches one synthetic touch at height 50 with event time t, then recycles the event back
     * to the pool.
     */
    private void touch(ScrollView sv, int action, float x, long t) {
        MotionEvent e = MotionEvent.obtain(0, t, action, x, 50, 0);
        sv.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Moves the shadow clock a full second ahead so any fling or animation has run its course,
     * then drives computeScroll by hand, as no frame loop runs in the test.
     */
    private void settle(ScrollView sv) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        sv.computeScroll();
        sv.computeScroll();
    }

    @Test
    public void scrollViewPagesAndTellsDelegate() {
        ScrollView sv = new ScrollView(context);
        sv.setDelegate(new ScrollViewDelegate() {
            public void scrollViewWillBeginDragging(ScrollView s) { calls.add("drag"); }
            public void scrollViewDidEndDragging(ScrollView s, boolean d) { calls.add("end " + d); }
            public void scrollViewDidScroll(ScrollView s) {
                // Collapses consecutive scroll callbacks into one entry so the log does not depend
                // on how many frames were computed; it reads the last entry, so the list must
                // never be empty when scrolling starts.
                if (!calls.get(calls.size() - 1).equals("scroll")) calls.add("scroll");
            }
            public void scrollViewWillBeginDecelerating(ScrollView s) { calls.add("decel"); }
            public void scrollViewDidEndDecelerating(ScrollView s) { calls.add("stop"); }
        });
        // A 100 px viewport over 300 px of content gives three pages at offsets 0, 100 and 200.
        sv.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        sv.layout(0, 0, 100, 100);
        sv.setContentSize(new Size(300, 100));
        sv.setPagingEnabled(true);

        long t = SystemClock.uptimeMillis();
        // a quick flick left 30 px goes on to page 1
        touch(sv, MotionEvent.ACTION_DOWN, 90, t);
        // The moves cover 30 px in 20 ms, 1.5 px per ms, enough to count as a fling.
        touch(sv, MotionEvent.ACTION_MOVE, 75, t + 10);
        touch(sv, MotionEvent.ACTION_MOVE, 60, t + 20);
        touch(sv, MotionEvent.ACTION_UP, 60, t + 30);
        assertEquals(true, sv.isDecelerating());
        settle(sv);
        assertEquals(100f, sv.contentOffset().x, 0);
        assertEquals("[drag, scroll, end true, decel, scroll, stop]", calls.toString());

        // a slow drag of 30 px snaps back to the nearest page
        calls.clear();
        // Seeds an entry so the scroll callback's look at the last element has something to read.
        calls.add("");
        t = SystemClock.uptimeMillis();
        touch(sv, MotionEvent.ACTION_DOWN, 90, t);
        // Here the same 30 px take 2 s, too slow to fling; from offset 100 the drag reaches 130,
        // and the nearest page start is 100.
        touch(sv, MotionEvent.ACTION_MOVE, 75, t + 1000);
        touch(sv, MotionEvent.ACTION_MOVE, 60, t + 2000);
        touch(sv, MotionEvent.ACTION_UP, 60, t + 3000);
        settle(sv);
        assertEquals(100f, sv.contentOffset().x, 0);

        // an animated move ends without a deceleration call
        calls.clear();
        calls.add("");
        // A programmatic animated move produces no drag, end or deceleration callbacks, so only
        // one collapsed scroll entry follows the seed.
        sv.setContentOffset(new Point(200, 0), true);
        settle(sv);
        assertEquals(200f, sv.contentOffset().x, 0);
        assertEquals("[, scroll]", calls.toString());
    }

    @Test
    public void tableViewBuildsRowsAndReportsSelection() {
        // Serves as both delegate and data source: three rows of 20 px each, one reuse identifier,
        // and row 2 refused by returning null from the will-select hook.
        class Feeds implements TableView.Delegate, TableView.DataSource {
            public float tableViewHeightForRowAtIndexPath(TableView t, Integer i) { return 20; }
            public Integer tableViewWillSelectRowAtIndexPath(TableView t, Integer i) { return i == 2 ? null : i; }
            public void tableViewDidSelectRowAtIndexPath(TableView t, Integer i) { calls.add("selected " + i); }
            public void tableViewWillDisplayCell(TableView t, ViewGroup cell, Integer i) { }
            public int tableViewNumberOfRowsInSection(TableView t, int section) { return 3; }
            public ViewGroup tableViewCellForRowAtIndexPath(TableView t, Integer i) {
                // Reuses a queued cell with identifier c when there is one, otherwise makes one
                // and gives it its text child once, so the setText below works on either path.
                ViewGroup cell = t.dequeueReusableCellWithIdentifier("c");
                if (cell == null) {
                    cell = t.cellWithIdentifier("c");
                    cell.addView(new TextView(context));
                }
                ((TextView)cell.getChildAt(0)).setText("row " + i);
                return cell;
            }
        }
        TableView tv = new TableView(context);
        Feeds feeds = new Feeds();
        tv.setDelegate(feeds);
        tv.setDataSource(feeds);
        tv.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        tv.layout(0, 0, 100, 200);
        // 200 px of height leaves room for all three 20 px rows, so three cells are children.
        assertEquals(3, tv.getChildCount());
        assertEquals("row 1", ((TextView)((ViewGroup)tv.getChildAt(1)).getChildAt(0)).getText().toString());
        assertEquals(20, tv.getChildAt(1).getHeight());
        tv.performItemClick(tv.getChildAt(1), 1, 1);
        // Row 2's will-select answer is null, so only row 1 reaches did-select.
        tv.performItemClick(tv.getChildAt(2), 2, 2);
        assertEquals("[selected 1]", calls.toString());
    }

    @Test
    public void toolbarIconsGivenBeforeLayoutShowIfThereIsRoom() {
        Application.initialise(context);
        PPToolbar toolbar = new PPToolbar(Robolectric.setupActivity(Activity.class));
        // Icons are set before measure and layout; at 480 px wide the Share item is expected to
        // request an action button rather than sit in the overflow.
        toolbar.setIcons("Share");
        toolbar.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(56, View.MeasureSpec.EXACTLY));
        toolbar.layout(0, 0, 480, 56);
        assertTrue(((MenuItemImpl)toolbar.getMenu().getItem(0)).requestsActionButton());
    }
}
