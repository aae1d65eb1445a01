/*
 * Exercises two table-of-contents styles against Atom feeds built on the fly. The feed helper
 * writes entries to a temporary file and parses them into an AtomFeedDataSource; Reader is a bare
 * activity that supplies the container view and records the page token a tap selects. The standard
 * provider is checked for which pages it lists, selection in both directions and icon rows,
 * including a recycled row. The tiled TableOfContents is checked for grouping by section,
 * collapsing and drag reordering in edit mode, and for keeping order and collapsed state on
 * reopening under the current document's name.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.*;
import static com.altero.pugpig.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.tiles.RecyclerViewAdapter;
import com.altero.pugpig.ui.tiles.Section;
import com.altero.pugpig.ui.tiles.TableOfContents;
import com.altero.pugpig.util.UserDefaults;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TableOfContentsProvidersTest {

    /**
     * Its tableOfContentsContainer frame is where a provider can place its view; selected holds
     * the last token passed to selectPageWithToken, or null if there was none.
     */
    public static class Reader extends Activity implements PPContentViewTableOfContentsInterface {
        PPUniquePageToken selected;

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

    @Before
    public void setUp() {
        // Runs before each test so the shared Application setup uses Robolectric's application.
        Application.initialise(RuntimeEnvironment.getApplication());
    }

    /** A feed of entries "title|section|more entry xml". */
    static AtomFeedDataSource feed(String... entries) throws Exception {
        String xml = "<feed xmlns='http://www.w3.org/2005/Atom'>";
        for (String entry : entries) {
            // The -1 limit keeps trailing empty fields: "One|News|" splits into "One", "News" and
            // "", so p[2] exists even when there is no extra XML.
            String[] p = entry.split("\\|", -1);
            xml += "<entry><id>id-" + p[0] + "</id><title>" + p[0] + "</title><category scheme='http://schema.pugpig.com/section' term='"
                    + p[1] + "'/>" + p[2] + "<link rel='alternate' href='" + p[0] + ".html'/></entry>";
        }
        File file = File.createTempFile("toc", ".xml");
        Files.write(file.toPath(), (xml + "</feed>").getBytes("UTF-8"));
        return (AtomFeedDataSource) new AtomFeedDataSource().initWithFeed((AtomFeed) new AtomFeed().initWithContentsOfURL(file.toURI().toURL()));
    }

    /**
     * Walks the views depth first, adding each visible TextView's text followed by ";", so a row
     * with section "News" and title "One" gives "News;One;".
     */
    private static String texts(View v) {
        String s = v instanceof TextView && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + ";" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    @Test
    public void standardListLeavesOutHiddenPagesAndReportsTheSelectedPage() throws Exception {
        // Pages 0 to 4: Cover is hidden by display, Ad by toc_style and Two is shuffled, so only
        // One (page 1) and Three (page 4) should get rows.
        AtomFeedDataSource pages = feed("Cover||<category scheme='http://schema.pugpig.com/display' term='hidden'/>",
                "One|News|", "Ad|News|<category scheme='http://schema.pugpig.com/toc_style' term='hidden: yes'/>",
                "Two||<category scheme='http://schema.pugpig.com/display' term='shuffle:2'/>", "Three|Arts|");
        Reader reader = Robolectric.buildActivity(Reader.class).setup().get();
        PPAbstractTableOfContentsProvider provider = new PPStandardTableOfContentsProvider().initWithContentView(reader);
        provider.setDataSource(pages);
        TableOfContentsControl list = (TableOfContentsControl) provider.tableOfContentsView();

        assertEquals(2, list.getCount());
        assertEquals("News;One;", texts(list.getAdapter().getView(0, null, list)));
        assertEquals("Arts;Three;", texts(list.getAdapter().getView(1, null, list)));

        // Row 1 is Three, the fifth page, so the token the reader receives maps back to page 4.
        list.performItemClick(null, 1, 1);
        assertEquals(4, PPUniquePageToken.pageNumberForUniquePageToken(reader.selected, pages));
        assertTrue(list.isSelectedRow(1));
        // Selection also follows the reader: the token for page 1 (One) moves the highlight to row
        // 0.
        provider.updateContentsSelectionForPageWithToken(PPUniquePageToken.uniquePageTokenForPageNumber(1, pages));
        assertTrue(list.isSelectedRow(0) && !list.isSelectedRow(1));

        PPTableOfContentsDelegate.setupTableOfContents(list, PPTableOfContentsDelegate.IconStyle.Left);
        // With IconStyle.Left the first child of a row is expected to be an ImageView.
        assertTrue(((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0) instanceof ImageView);

        // on the first of two shuffled pages the current page's token is the nearest unshuffled page's
        String shuffled = "<category scheme='http://schema.pugpig.com/display' term='shuffle:2'/>";
        AtomFeedDataSource ads = feed("Ad1||" + shuffled, "Ad2||" + shuffled, "Four|Arts|");
        // Ad1 and Ad2 are pages 0 and 1, so the token for page 0 should resolve to Four at page 2.
        assertEquals(2, PPUniquePageToken.pageNumberForUniquePageToken(PPUniquePageToken.uniqueTokenForCurrentPage(ads, 0), ads));
    }

    @Test
    public void aRecycledRowKeepsNoIconLoadedForItsFormerPage() throws Exception {
        File icon = File.createTempFile("icon", ".png");
        // An 8-by-8 PNG in a temporary file serves as page One's icon; Two has none.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(icon));
        PPAbstractTableOfContentsProvider provider = new PPStandardTableOfContentsProvider().initWithContentView(Robolectric.buildActivity(Reader.class).setup().get());
        provider.setDataSource(feed("One|News|<link rel='icon' href='" + icon.toURI() + "'/>", "Two|Arts|"));
        TableOfContentsControl list = (TableOfContentsControl) provider.tableOfContentsView();
        PPTableOfContentsDelegate.setupTableOfContents(list, PPTableOfContentsDelegate.IconStyle.Left);

        // the row starts loading page One's icon and is reused for page Two, which has none
        View row = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, row, list);
        // A fresh row for page 0 getting its bitmap shows the load has finished, so a late result
        // landing on the reused row would be caught by the next assertion.
        waitUntil(() -> icon(list.getAdapter().getView(0, null, list)) != null);
        assertNull(icon(row));
    }

    /**
     * Reads the bitmap shown by the row's view with id 1; the test expects null for a row that
     * shows no icon.
     */
    private static Bitmap icon(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(1)).getDrawable()).getBitmap();
    }

    /**
     * Runs the activity's pending fragment transactions before the data is set, then idles the
     * main looper so work posted by setDataSource has run before the RecyclerView is returned.
     */
    private RecyclerView open(TableOfContents toc) throws Exception {
        toc.initWithContentView(Robolectric.buildActivity(Reader.class).setup().get());
        ((Activity) toc.contentView()).getFragmentManager().executePendingTransactions();
        // Sections News, Sport (coloured red), News, none and Arts; the filter accepts every page.
        toc.setDataSource(new KGFilteredDataSource(feed("One|News|", "Two|Sport|<category scheme='http://schema.pugpig.com/toc_style' term='sectioncolor: #ff0000'/>",
                "Three|News|", "Cover||", "Four|Arts|"), (KGFilteredDataSource.FilterPredicate) (ds, n) -> true));
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) toc.tableOfContentsView();
    }

    private static ArrayList<String> titles(RecyclerView list) {
        ArrayList<String> titles = new ArrayList<>();
        for (Section section : ((RecyclerViewAdapter) list.getAdapter()).sections())
            titles.add(section.title());
        return titles;
    }

    /**
     * Sends a touch at the horizontal centre of the given rect and at height y, with zero down and
     * event times.
     */
    private static void touch(RecyclerView list, int action, Rect at, int y) {
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.centerX(), y, 0));
    }

    @Test
    public void tilesGroupArticlesBySectionAndKeepOrderAndCollapsedSections() throws Exception {
        // The document's unique name keys the saved section order, as the
        // PPTiledTableOfContentsProviderSectionOrder-tiles key checked below shows.
        DocumentManager.sharedManager().setCurrentlyReadingDocument(new Document() {
            public String uniqueName() { return "tiles"; }
        });
        TableOfContents toc = new TableOfContents();
        RecyclerView list = open(toc);
        RecyclerViewAdapter adapter = (RecyclerViewAdapter) list.getAdapter();
        // Sections follow first appearance, News' two articles share one section and the
        // sectionless Cover makes none, leaving three.
        assertEquals(Arrays.asList("News", "Sport", "Arts"), titles(list));
        assertEquals("Three", adapter.articles().get("News").get(1).title());
        // 0xffff0000 is opaque red, from the "#ff0000" sectioncolor.
        assertEquals(0xffff0000, adapter.sections().get(1).color());

        list.findViewHolderForAdapterPosition(1).itemView.performClick();   // collapses Sport
        assertFalse(adapter.sections().get(1).expanded());

        // in edit mode a tap on the News handle moves nothing; a drag below the last row moves News there
        assertTrue(toc.toggleEditMode());
        shadowOf(Looper.getMainLooper()).idle();
        View handle = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.drag_section);
        assertEquals(View.VISIBLE, handle.getVisibility());
        // The handle's bounds in list coordinates, so the synthetic touches land on it.
        Rect at = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        list.offsetDescendantRectToMyCoords(handle, at);
        touch(list, MotionEvent.ACTION_DOWN, at, at.centerY());
        touch(list, MotionEvent.ACTION_UP, at, at.centerY());
        // A tap with no move must leave the row shown and the order untouched.
        assertEquals(View.VISIBLE, list.getChildAt(0).getVisibility());
        assertEquals(Arrays.asList("News", "Sport", "Arts"), titles(list));
        // One pixel above the bottom of the third row, which lies inside the last section.
        int bottom = list.getChildAt(2).getBottom() - 1;
        touch(list, MotionEvent.ACTION_DOWN, at, at.centerY());
        touch(list, MotionEvent.ACTION_MOVE, at, bottom);
        touch(list, MotionEvent.ACTION_UP, at, bottom);
        assertEquals(Arrays.asList("Sport", "Arts", "News"), titles(list));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 3; i++)   // rows rebound to other sections take their colours: only Sport's title is red
            assertEquals(i == 0, ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.sectionTitle)).getCurrentTextColor() == 0xffff0000);
        // Leaving edit mode stores the new order in UserDefaults under a key ending in the
        // document's name.
        assertFalse(toc.toggleEditMode());
        assertEquals(Arrays.asList("Sport", "Arts", "News"), new UserDefaults().stringsForKey("PPTiledTableOfContentsProviderSectionOrder-tiles"));

        // A new TableOfContents for the same document reads the stored order back; Sport, now
        // first, is still collapsed and News, now last, still expanded.
        RecyclerView reopened = open(new TableOfContents());
        assertEquals(Arrays.asList("Sport", "Arts", "News"), titles(reopened));
        ArrayList<Section> sections = ((RecyclerViewAdapter) reopened.getAdapter()).sections();
        assertTrue(!sections.get(0).expanded() && sections.get(2).expanded());
    }
}
