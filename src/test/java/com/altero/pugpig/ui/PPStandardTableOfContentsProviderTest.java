package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PPStandardTableOfContentsProviderTest {

    public static class Reader extends Activity implements PPContentViewTableOfContentsInterface {
        PPUniquePageToken selected;

        public void selectPageWithToken(PPUniquePageToken token) {
            selected = token;
        }
    }

    /** A feed of entries "title|section|category xml". */
    public static AtomFeedDataSource feed(String... entries) throws Exception {
        StringBuilder xml = new StringBuilder("<feed xmlns='http://www.w3.org/2005/Atom'>");
        for (String entry : entries) {
            String[] p = entry.split("\\|", -1);
            xml.append("<entry><id>id-").append(p[0]).append("</id><title>").append(p[0]).append("</title>")
               .append("<category scheme='http://schema.pugpig.com/section' term='").append(p[1]).append("'/>")
               .append(p[2]).append("<link rel='alternate' href='").append(p[0]).append(".html'/></entry>");
        }
        File file = File.createTempFile("toc", ".xml");
        Files.write(file.toPath(), xml.append("</feed>").toString().getBytes("UTF-8"));
        return (AtomFeedDataSource) new AtomFeedDataSource()
                .initWithFeed((AtomFeed) new AtomFeed().initWithContentsOfURL(file.toURI().toURL()));
    }

    private static String texts(View view) {
        if (view instanceof TextView)
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + ";" : "";
        String s = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            s += texts(((ViewGroup) view).getChildAt(i));
        return s;
    }

    @Test
    public void listsVisiblePagesAndReportsTheSelectedPage() throws Exception {
        Application.initialise(RuntimeEnvironment.getApplication());
        Reader reader = Robolectric.buildActivity(Reader.class).setup().get();
        AtomFeedDataSource pages = feed("Cover||<category scheme='http://schema.pugpig.com/display' term='hidden'/>",
                "One|News|", "Ad|News|<category scheme='http://schema.pugpig.com/toc_style' term='hidden: yes'/>",
                "Two||<category scheme='http://schema.pugpig.com/display' term='shuffle:2'/>", "Three|Arts|");
        PPAbstractTableOfContentsProvider provider = new PPStandardTableOfContentsProvider().initWithContentView(reader);
        provider.setDataSource(pages);
        TableOfContentsControl list = (TableOfContentsControl) provider.tableOfContentsView();

        assertEquals(2, list.getCount());
        assertEquals("News;One;", texts(list.getAdapter().getView(0, null, list)));
        assertEquals("Arts;Three;", texts(list.getAdapter().getView(1, null, list)));
        assertFalse(((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0) instanceof ImageView);

        list.performItemClick(null, 1, 1);
        assertEquals(4, PPUniquePageToken.pageNumberForUniquePageToken(reader.selected, pages));
        assertTrue(list.isSelectedRow(1));

        provider.updateContentsSelectionForPageWithToken(PPUniquePageToken.uniquePageTokenForPageNumber(1, pages));
        assertTrue(list.isSelectedRow(0));
        assertFalse(list.isSelectedRow(1));

        PPTableOfContentsDelegate.setupTableOfContents(list, PPTableOfContentsDelegate.IconStyle.Left);
        assertTrue(((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0) instanceof ImageView);
    }
}
