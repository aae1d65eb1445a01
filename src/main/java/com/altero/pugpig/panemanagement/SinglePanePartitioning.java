/*
 * Lays out a document with exactly one page per pane, so pane and page numbers are the same and
 * pages sit side by side horizontally. takeSnapshotsForWebView checks the web view's page tag and
 * the app orientation, then scheduleSnapshotForPageNumber defers takeSnapshotWithParms through
 * Dispatch when the image store lacks that page's image. takeSnapshotWithParms checks again, saves
 * the view's image and reschedules, which finds the image present and lets the completion callback
 * run. The image store and data source fields are shared state and must be set before snapshots or
 * counts are used.
 */
package com.altero.pugpig.panemanagement;

import android.content.res.Configuration;
import android.graphics.Bitmap;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.util.Dispatch;

public class SinglePanePartitioning implements DocumentPaneManagement
{
	public SinglePanePartitioning()
	{
	}

	public Object init()
	{
		return this;
	}
	
	public Object initWithPath(String document)
	{
		return this;
	}
	
	public void setImageStore(DocumentImageStore newImageStore) { imageStore = newImageStore; }
	public DocumentImageStore imageStore() { return imageStore; }
	
	public void setDataSource(DocumentDataSource newDataSource) { dataSource = newDataSource; }
	public DocumentDataSource dataSource() { return dataSource; }
	
	public int numberOfPanesInOrientation(int orientation)
	{
		// Without a data source there are no panes.
		return dataSource != null ? dataSource.numberOfPages() : 0;
	}

	public int pageForPaneNumber(int paneNumber, int orientation)
	{
		return paneNumber;
	}

	public int paneForPageNumber(int pageNumber, int orientation)
	{
		return pageNumber;
	}

	public boolean canScrollPageNumber(int pageNumber, int orientation)
	{
		return true;
	}

	public int widthForPageNumber(int pageNumber, int orientation)
	{
		return 1;
	}	

	public int offsetForPaneNumber(int paneNumber, int orientation)
	{
		return 0;
	}	

	public boolean isVerticalLayout()
	{
		return false;
	}
	
	
	
	public boolean layoutWebView(WebView webView, Size inSize, int orientation)
	{
		return false;
	}
	
	public void displayWebView(WebView webView, int pageNumber, Size inSize, int orientation)
	{
		// Page n starts at n times the width; with width 768, page 2 starts at x 1536.
		PPViewUtils.setViewFrame(webView, new Rect(pageNumber * inSize.width, 0.f, inSize.width, inSize.height));
	}
	
	public boolean canTakeForegroundSnapshots()
	{
		return true;
	}
	
	public void takeSnapshotsForWebView(WebView webView, Size inSize, int orientation, SnapshotProgressCallback progressCallback, SnapshotCompletionCallback completionCallback)
	{
		boolean snapshotQueued = false;
		if (dataSource != null)
		{
			// The web view's tag must hold its page number as a Number.
			int pageNumber = ((Number) webView.getTag()).intValue();
			if ((pageNumber >= 0 && pageNumber < dataSource.numberOfPages()) &&
				(interfaceOrientationMatchesOrientation(orientation)))
				snapshotQueued = scheduleSnapshotForPageNumber(pageNumber, webView, orientation, progressCallback, completionCallback);
		}
		
		// Guarantees the completion callback runs even when nothing was scheduled.
		if (!snapshotQueued)
		{
			completionCallback.run(webView);
		}
	}
	
	public boolean hasSnapshotsForPageNumber(int pageNumber, int orientation)
	{
		// Images are keyed by the orientation as a decimal string, so orientation 1 uses "1".
		String thumbnail_rotation = String.format("%d", orientation);
		return imageStore.hasImageForPageNumber(pageNumber, thumbnail_rotation);
	}
	
	public Bitmap snapshotForPaneNumber(int pageNumber, int orientation, int constraint)
	{
		String thumbnail_rotation = String.format("%d", orientation);
		return imageStore.imageForPageNumber(pageNumber, thumbnail_rotation, constraint);
	}
	
	public void resetPageNumber(int pageNumber)
	{
	}

	public void resetAllPages()
	{
	}
	
	public int paneFromFragment(String fragment, WebView webView, Size size, int orientation)
	{
		// Fragments are never resolved to a pane.
		return -1;
	}
	
	public float fractionalPageFromPane(float pane, int orientation)
	{
		return pane;
	}
	
	public Object persistentStateForPaneNumber(int paneNumber, int orientation)
	{
		// The stored state is the pane number itself.
		return new Integer(paneNumber);
	}
	
	public int paneFromPersistentState(Object persistentState, int orientation)
	{
		// Expects the Number produced by persistentStateForPaneNumber.
		return ((Number) persistentState).intValue();
	}
	
	
	//-----------------------------------------------------------------------------------------------
	// Private API
	//-----------------------------------------------------------------------------------------------
	
	private boolean scheduleSnapshotForPageNumber(int pageNumber, WebView webView, int orientation, SnapshotProgressCallback progressCallback, SnapshotCompletionCallback completionCallback)
	{
		// True means a snapshot was scheduled, false that the image already exists.
		boolean ret = true;
		String thumbnail_rotation = String.format("%d", orientation);

		if (!imageStore.hasImageForPageNumber(pageNumber, thumbnail_rotation))
		{
			// Reports that a snapshot has started before it is deferred.
			progressCallback.run(0, false);
			
			// The list order must match the indexes read back in takeSnapshotWithParms.
			java.util.ArrayList parms = new java.util.ArrayList(java.util.Arrays.asList(webView, new Integer(orientation), new Integer(pageNumber), progressCallback, completionCallback));
			// Called by method name, so renaming takeSnapshotWithParms breaks snapshots.
			Dispatch.performSelectorAfterDelay(this, "takeSnapshotWithParms", parms, 0.0);
		}
		else
			ret = false;

		return ret;
	}
	
	// invoked through Dispatch with the parameters packed by scheduleSnapshotForPageNumber
	private void takeSnapshotWithParms(java.util.ArrayList parms)
	{
		WebView webView = (WebView) parms.get(0);
		int orientation = ((Number) parms.get(1)).intValue();
		int pageNumber = ((Number) parms.get(2)).intValue();
		SnapshotProgressCallback progressCallback = (SnapshotProgressCallback) parms.get(3);
		SnapshotCompletionCallback completionCallback = (SnapshotCompletionCallback) parms.get(4);
		
		boolean snapshotQueued = false;
		
		// The web view may have been reused for another page or the device rotated while waiting;
		// then nothing is saved.
		if (((Number) webView.getTag()).intValue() == pageNumber &&
			interfaceOrientationMatchesOrientation(orientation))
		{
			Bitmap screenImage = webView.getImageFromView();

			String thumbnail_rotation = String.format("%d", orientation);

			imageStore.saveImage(screenImage, pageNumber, thumbnail_rotation);

			progressCallback.run(0, true);

			// The image now exists, so this returns false and completion runs next.
			snapshotQueued = scheduleSnapshotForPageNumber(pageNumber, webView, orientation, progressCallback, completionCallback);
		}
		
		if (!snapshotQueued)
			completionCallback.run(webView);
	}
	
	private boolean interfaceOrientationMatchesOrientation(int orientation)
	{
		int appOrientation = Application.orientation();
		// Orientation 1 pairs with landscape, 2 with portrait, and a square configuration matches
		// any value.
		return ((appOrientation == Configuration.ORIENTATION_LANDSCAPE && orientation == 1) ||
				(appOrientation == Configuration.ORIENTATION_PORTRAIT && orientation == 2) ||
				(appOrientation == Configuration.ORIENTATION_SQUARE));
	}
	
	/**
	 * Not checked for null in the snapshot methods, so it must be set before they run.
	 */
	protected DocumentImageStore imageStore;
	protected DocumentDataSource dataSource;
}
