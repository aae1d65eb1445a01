/*
 * Checks that configuration read from the app's shipped assets lists its first endpoint feed. It
 * also checks that the pane manager class chosen for a document follows the pane_model category
 * term, with single-pane partitioning when a document has no categories. As HORIZONTAL and
 * vertical both resolve, the term is matched without regard to case.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.util.Dictionary;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PPConfigTest {

    /**
     * Builds the category list a document would carry: one dictionary whose scheme is the pane
     * model scheme and whose term is given; setObject takes the value first and the key second.
     */
    private static ArrayList paneModel(String term) {
        Dictionary category = new Dictionary();
        category.setObject("http://schema.pugpig.com/pane_model", "scheme");
        category.setObject(term, "term");
        ArrayList categories = new ArrayList();
        categories.add(category);
        return categories;
    }

    @Test
    public void readsShippedFeedsAndPicksPaneManagerByDocumentPaneModel() throws Exception {
        // Only the assets that Application.initialise would set are set here.
        Field assets = Application.class.getDeclaredField("assets");
        assets.setAccessible(true);
        assets.set(null, RuntimeEnvironment.getApplication().getAssets());

        // init returns a more general type, hence the cast.
        PPConfig config = (PPConfig) new PPConfig().init();
        Dictionary feed = (Dictionary) config.endpoints().get(0);
        assertEquals("http://127.0.0.1:8765/opds.xml", feed.objectForKey("URL"));

        Document doc = new Document();
        // A new document has no categories.
        assertEquals(SinglePanePartitioning.class, config.paneManagerClassForDocument(doc));
        doc.setCategories(paneModel("HORIZONTAL"));
        assertEquals(VariablePanePartitioning.class, config.paneManagerClassForDocument(doc));
        doc.setCategories(paneModel("vertical"));
        assertEquals(VerticalVariablePanePartitioning.class, config.paneManagerClassForDocument(doc));
    }
}
