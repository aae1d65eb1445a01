package com.altero.pugpig.ui.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPStandardTableOfContentsProviderTest;
import com.altero.pugpig.util.UserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TableOfContentsTest {

    public static class Reader extends Activity implements PPContentViewTableOfContentsInterface {
        PPUniquePageToken selected;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.tableOfContentsContainer);
            setContentView(container);
        }

        public void selectPageWithToken(PPUniquePageToken token) {
            selected = token;
        }
    }

    private DocumentExtendedDataSource pages;

    private RecyclerViewAdapter open(TableOfContents toc) {
        Reader reader = Robolectric.buildActivity(Reader.class).setup().get();
        toc.initWithContentView(reader);
        reader.getFragmentManager().executePendingTransactions();
        toc.setDataSource(pages);
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerViewAdapter) ((RecyclerView) toc.tableOfContentsView()).getAdapter();
    }

    private static ArrayList<String> titles(RecyclerViewAdapter adapter) {
        ArrayList<String> titles = new ArrayList<String>();
        for (Section section : adapter.sections())
            titles.add(section.title());
        return titles;
    }

    private static void touch(RecyclerView list, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void groupsArticlesBySectionAndKeepsOrderAndCollapsedSections() throws Exception {
        Application.initialise(RuntimeEnvironment.getApplication());
        DocumentManager.sharedManager().setCurrentlyReadingDocument(new Document() {
            public String uniqueName() { return "tiles"; }
        });
        pages = new KGFilteredDataSource(PPStandardTableOfContentsProviderTest.feed("One|News|",
                "Two|Sport|<category scheme='http://schema.pugpig.com/toc_style' term='sectioncolor: #ff0000'/>",
                "Three|News|", "Cover||", "Four|Arts|"), (KGFilteredDataSource.FilterPredicate) (ds, n) -> true);
        TableOfContents toc = new TableOfContents();
        RecyclerViewAdapter adapter = open(toc);

        assertEquals(Arrays.asList("News", "Sport", "Arts"), titles(adapter));
        assertEquals("Three", adapter.articles().get("News").get(1).title());
        assertEquals(2, adapter.articles().get("News").get(1).pageNumber());
        assertEquals(0xffff0000, adapter.sections().get(1).color());
        assertEquals(0x010101, adapter.sections().get(0).color());

        // tapping the Sport header collapses it
        RecyclerView list = (RecyclerView) toc.tableOfContentsView();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertFalse(adapter.sections().get(1).expanded());

        // in edit mode the News row is dragged by its handle below the last row
        assertTrue(toc.toggleEditMode());
        shadowOf(Looper.getMainLooper()).idle();
        View handle = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.drag_section);
        assertEquals(View.VISIBLE, handle.getVisibility());
        Rect at = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        list.offsetDescendantRectToMyCoords(handle, at);
        System.out.println("DBG handle " + at + " list " + list.getWidth() + "x" + list.getHeight() + " rows " + list.getChildCount() + " r2 " + list.getChildAt(2).getTop() + "-" + list.getChildAt(2).getBottom() + " under " + list.findChildViewUnder(at.centerX(), at.centerY()));
        touch(list, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY());
        touch(list, MotionEvent.ACTION_MOVE, at.centerX(), list.getChildAt(2).getBottom() - 1);
        touch(list, MotionEvent.ACTION_UP, at.centerX(), list.getChildAt(2).getBottom() - 1);
        assertEquals(Arrays.asList("Sport", "Arts", "News"), titles(adapter));
        assertFalse(toc.toggleEditMode());
        assertEquals(Arrays.asList("Sport", "Arts", "News"),
                new UserDefaults().stringsForKey("PPTiledTableOfContentsProviderSectionOrder-tiles"));

        RecyclerViewAdapter reopened = open(new TableOfContents());
        assertEquals(Arrays.asList("Sport", "Arts", "News"), titles(reopened));
        assertFalse(reopened.sections().get(0).expanded());
        assertTrue(reopened.sections().get(2).expanded());
    }
}
