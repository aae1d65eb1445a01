/*
 * Contract for splitting a document's pages into scrollable panes per orientation, placing web
 * views for pages, saving page snapshots into a DocumentImageStore, and turning a pane into a
 * storable state and back. Callers set the image store and data source, then ask for pane counts,
 * page and pane mappings, offsets and widths. Snapshot work reports through a progress callback
 * and ends with a completion callback.
 */
package com.altero.pugpig.panemanagement;

import android.graphics.Bitmap;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;

public interface DocumentPaneManagement
{
	Object init();
	Object initWithPath(String document);
	
	void setImageStore(DocumentImageStore imageStore);
	DocumentImageStore imageStore();
	
	void setDataSource(DocumentDataSource dataSource);
	DocumentDataSource dataSource();
	
	/**
	 * Depends on the data source, which must be set first for a meaningful count.
	 */
	int numberOfPanesInOrientation(int orientation);
	int pageForPaneNumber(int paneNumber, int orientation);
	int paneForPageNumber(int pageNumber, int orientation);
	boolean canScrollPageNumber(int pageNumber, int orientation);
	
	boolean layoutWebView(WebView webView, Size inSize, int orientation);
	void displayWebView(WebView webView, int pageNumber, Size inSize, int orientation);
	boolean canTakeForegroundSnapshots();
	/**
	 * SinglePanePartitioning calls completionCallback with the web view once no further snapshot
	 * is queued, including when none was started.
	 */
	void takeSnapshotsForWebView(WebView webView, Size inSize, int orientation, SnapshotProgressCallback progressCallback, SnapshotCompletionCallback completionCallback);

	boolean hasSnapshotsForPageNumber(int pageNumber, int orientation);
	Bitmap snapshotForPaneNumber(int paneNumber, int orientation, int constraint);
	void resetPageNumber(int pageNumber);
	void resetAllPages();
	
	/**
	 * SinglePanePartitioning returns -1 here, meaning no pane was found.
	 */
	int paneFromFragment(String fragment, WebView webView, Size size, int orientation);
	float fractionalPageFromPane(float pane, int orientation);

	/**
	 * The returned object must be accepted by paneFromPersistentState for the same orientation.
	 */
	Object persistentStateForPaneNumber(int paneNumber, int orientation);	// encode
	int paneFromPersistentState(Object persistentState, int orientation);	// decode
	
	int offsetForPaneNumber(int paneNumber, int interfaceOrientation);
	int widthForPageNumber(int pageNumber, int interfaceOrientation);
	boolean isVerticalLayout();
}
