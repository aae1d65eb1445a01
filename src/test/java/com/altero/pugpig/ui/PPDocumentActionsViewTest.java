/*
 * Checks that the document actions view shows a document's details and moves its primary button
 * through its states as the document's state key changes. The Doc fake lets the test raise state
 * changes with key-value notifications and counts download requests instead of downloading.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PPDocumentActionsViewTest {
    /** A document whose state the test moves, as a download does (also for PaywallViewTest). */
    static class Doc extends Document {
        /**
         * Counts calls to authoriseAndDownload; PaywallViewTest reads it as well.
         */
        int downloads;
        /**
         * The issue date is 43200000 ms, twelve hours past the epoch, so the formatted day is the
         * same in any time zone within twelve hours of UTC.
         */
        Doc(boolean paid) { name = "Spring Issue"; requiresAuthorisation = paid; issueDate = new Date(43200000L); description = "About it"; }
        /**
         * Brackets the assignment with will and did change so observers of state are told of it.
         */
        void moveTo(int newState) { willChangeValueForKey("state"); state = newState; didChangeValueForKey("state"); }
        public void authoriseAndDownload() { downloads++; }
        /**
         * A feed of two entries, an empty one and one with title and summary, so page 1 has
         * details to show.
         */
        public DocumentDataSource dataSource() {
            return (DocumentDataSource) new AtomFeedDataSource().initWithFeed((AtomFeed) new AtomFeed().initWithData(
                "<feed xmlns='http://www.w3.org/2005/Atom'><entry/><entry><title>Spring</title><summary>Flowers</summary></entry></feed>".getBytes()));
        }
    }

    @Test
    public void detailsAndPrimaryButtonFollowTheDocument() {
        Application.initialise(RuntimeEnvironment.getApplication());
        PPDocumentActionsView view = new PPDocumentActionsView(RuntimeEnvironment.getApplication());
        view.setArchiveDocumentAction(() -> {});
        Doc doc = new Doc(false);
        view.setCurrentDocument(doc);
        Button primary = (Button) view.primaryActionButton();
        assertEquals("Spring Issue 1 January 1970 About it", view._issueLabel.getText() + " " + view._dateLabel.getText() + " " + view._summaryLabel.getText());
        assertEquals("Download", primary.getText().toString());
        primary.performClick();
        assertEquals(1, doc.downloads);

        doc.moveTo(3);
        doc.setDownloadProgress(0.5f);
        // The view's response to the change is run by idling the main looper before the button is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Downloading...", primary.getText().toString());
        assertFalse(primary.isEnabled());
        assertEquals(View.VISIBLE, view.downloadProgress().getVisibility());

        doc.moveTo(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, primary.getVisibility());
        assertEquals(View.VISIBLE, view._archiveButton.getVisibility());
        // Page 1's entry supplies the title and summary, replacing the document's description.
        view.setCurrentPageNumber(1);
        assertEquals("Spring Flowers", view._titleLabel.getText() + " " + view._summaryLabel.getText());
    }
}
