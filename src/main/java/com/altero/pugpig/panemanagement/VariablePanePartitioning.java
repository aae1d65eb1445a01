package com.altero.pugpig.panemanagement;

import android.graphics.Bitmap;
import android.view.View;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.util.Dispatch;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Several panes per page, side by side: a page spans as many view widths as its content needs,
 * measured when its web view is laid out, and one pane until then. Each orientation keeps its own
 * counts. A page's web view covers all its panes, so it never scrolls itself, and the snapshot of
 * each pane is cut from it. Not a SinglePanePartitioning: ContentViewController enables scrolling
 * only for those.
 */
public class VariablePanePartitioning implements DocumentPaneManagement
{
	public VariablePanePartitioning()
	{
	}

	public Object init()
	{
		return this;
	}
	
	/**
	 * The path is not used.
	 */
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
		// The panes of all pages: pages of 1, 3 and 2 panes give 6. Without a data source, 0.
		return dataSource != null ? paneForPageNumber(dataSource.numberOfPages(), orientation) : 0;
	}

	public int pageForPaneNumber(int pane, int orientation)
	{
		int pages = dataSource != null ? dataSource.numberOfPages() : 0;
		int page = 0;
		// With pages of 1, 3 and 2 panes, pane 4 passes page 0 (3 left) and page 1 (0 left) and
		// lands on page 2. A negative pane gives page 0.
		while (page < pages && pane >= widthForPageNumber(page, orientation))
			pane -= widthForPageNumber(page++, orientation);
		// Past the last page every pane counts as a page, as with single panes.
		return page < pages ? page : page + pane;
	}

	public int paneForPageNumber(int page, int orientation)
	{
		int pane = 0;
		// Unmeasured pages count one pane each, so later panes shift once a page is measured.
		for (int p = 0; p < page; p++)
			pane += widthForPageNumber(p, orientation);
		return pane;
	}

	public boolean canScrollPageNumber(int pageNumber, int orientation)
	{
		return false;
	}

	/**
	 * The number of panes the page spans.
	 */
	public int widthForPageNumber(int pageNumber, int orientation)
	{
		Integer panes = paneCounts(orientation).get(pageNumber);
		// One pane until the page is measured in this orientation.
		return panes != null ? panes : 1;
	}

	/**
	 * The pane's place within its page, 0 for the page's first pane.
	 */
	public int offsetForPaneNumber(int pane, int orientation)
	{
		// With pages of 1, 3 and 2 panes, pane 5 is on page 2, which starts at pane 4, so its
		// offset is 1.
		return pane - paneForPageNumber(pageForPaneNumber(pane, orientation), orientation);
	}

	public boolean isVerticalLayout()
	{
		// A subclass may return true. The vertical branches below then measure, place and cut
		// along the height.
		return false;
	}
	
	/**
	 * Measures the page shown in webView (its tag holds the page number) and records how many
	 * panes of inSize it needs; returns true when that changed, moving the panes after it.
	 */
	public boolean layoutWebView(WebView webView, Size inSize, int orientation)
	{
		// The tag must be a Number holding the page number.
		int pageNumber = ((Number) webView.getTag()).intValue();
		float paneSize = isVerticalLayout() ? inSize.height : inSize.width;
		int contentSize = contentSize(webView);
		// Nothing is measured before the page has rendered or the view has a size.
		if (contentSize <= 0 || paneSize <= 0)
			return false;
		
		// A part-filled pane counts; one pixel over (rounding) does not: 961 at width 320 is 3.
		int panes = Math.max(1, (int) Math.ceil((contentSize - 1) / paneSize));
		// An unchanged count returns false, so nothing after this page has to move.
		if (panes == widthForPageNumber(pageNumber, orientation))
			return false;
		// Later pages move by the difference, since paneForPageNumber sums these counts.
		paneCounts(orientation).put(pageNumber, panes);
		return true;
	}
	
	/**
	 * pageNumber is the page the view shows: the view starts at the page's first pane and spans all
	 * its panes.
	 */
	public void displayWebView(WebView webView, int pageNumber, Size inSize, int orientation)
	{
		// For page 2 after pages of 1 and 3 panes, spanning 2 panes at width 320, x is 1280 and
		// the width is 640.
		float first = paneForPageNumber(pageNumber, orientation);
		float panes = widthForPageNumber(pageNumber, orientation);
		if (isVerticalLayout())
			PPViewUtils.setViewFrame(webView, new Rect(0.f, first * inSize.height, inSize.width, panes * inSize.height));
		else
			PPViewUtils.setViewFrame(webView, new Rect(first * inSize.width, 0.f, panes * inSize.width, inSize.height));
	}
	
	public boolean canTakeForegroundSnapshots()
	{
		return true;
	}
	
	public void takeSnapshotsForWebView(final WebView webView, final Size inSize, final int orientation, final SnapshotProgressCallback progressCallback, final SnapshotCompletionCallback completionCallback)
	{
		final int pageNumber = ((Number) webView.getTag()).intValue();
		// A page out of range or already snapshotted completes at once, before this returns.
		if (dataSource == null || pageNumber < 0 || pageNumber >= dataSource.numberOfPages() ||
			hasSnapshotsForPageNumber(pageNumber, orientation))
		{
			completionCallback.run(webView);
			return;
		}
		
		// Taken after the pending layout and drawing, and skipped if the view was reused for
		// another page meanwhile.
		Dispatch.mainQueue().post(new Runnable() {
			public void run() {
				Bitmap image = ((Number) webView.getTag()).intValue() == pageNumber ? webView.getImageFromView() : null;
				int w = (int) inSize.width, h = (int) inSize.height;
				// The width is read when the runnable runs, so a count measured in the meantime is
				// used.
				for (int offset = 0; image != null && offset < widthForPageNumber(pageNumber, orientation); offset++)
				{
					int x = isVerticalLayout() ? 0 : offset * w;
					int y = isVerticalLayout() ? offset * h : 0;
					// A view not yet resized to the page's panes holds only some of them.
					if (x + w > image.getWidth() || y + h > image.getHeight())
						break;
					// Panes after a stop are not saved, so hasSnapshotsForPageNumber stays false
					// and the page is taken again next time.
					progressCallback.run(offset, false);
					// At width 320, offset 2 is the strip from x 640 to 960, saved as "1-2" for
					// orientation 1.
					imageStore.saveImage(Bitmap.createBitmap(image, x, y, w, h), pageNumber, imageName(orientation, offset));
					progressCallback.run(offset, true);
				}
				// Also called when only some or none of the panes were saved.
				completionCallback.run(webView);
			}
		});
	}
	
	public boolean hasSnapshotsForPageNumber(int pageNumber, int orientation)
	{
		// Every pane of the page needs its image, so a page measured wider needs the new ones too.
		for (int offset = 0; offset < widthForPageNumber(pageNumber, orientation); offset++)
			if (!imageStore.hasImageForPageNumber(pageNumber, imageName(orientation, offset)))
				return false;
		return true;
	}
	
	public Bitmap snapshotForPaneNumber(int paneNumber, int orientation, int constraint)
	{
		int pageNumber = pageForPaneNumber(paneNumber, orientation);
		return imageStore.imageForPageNumber(pageNumber, imageName(orientation, offsetForPaneNumber(paneNumber, orientation)), constraint);
	}
	
	/**
	 * Forgets the page's measured pane counts, so it is measured again when next laid out.
	 */
	public void resetPageNumber(int pageNumber)
	{
		// Every orientation forgets it, and the page counts one pane until it is measured again.
		for (HashMap<Integer, Integer> counts : paneCounts.values())
			counts.remove(pageNumber);
	}

	public void resetAllPages()
	{
		// All pages count one pane until they are measured again.
		paneCounts.clear();
	}
	
	public int paneFromFragment(String fragment, WebView webView, Size size, int orientation)
	{
		// Fragments are not resolved here, so -1 is always returned.
		return -1;
	}
	
	/**
	 * The page plus the part of it before the pane: pane 3 of a page whose 2 panes start at pane 2
	 * is page + 0.5.
	 */
	public float fractionalPageFromPane(float pane, int orientation)
	{
		// floor puts pane 4.5 in the page of pane 4.
		int page = pageForPaneNumber((int) Math.floor(pane), orientation);
		return page + (pane - paneForPageNumber(page, orientation)) / widthForPageNumber(page, orientation);
	}
	
	/**
	 * A fractional page (a Float), which still finds the place after pane counts or the
	 * orientation change.
	 */
	public Object persistentStateForPaneNumber(int paneNumber, int orientation)
	{
		return Float.valueOf(fractionalPageFromPane(paneNumber, orientation));
	}
	
	public int paneFromPersistentState(Object persistentState, int orientation)
	{
		float fractionalPage = ((Number) persistentState).floatValue();
		int page = (int) fractionalPage;
		// After pages of 1 and 3 panes, 2.5 on a 2-pane page 2 gives 4 + 1 = pane 5, and on a
		// 4-pane page 4 + 2 = pane 6. Math.round picks the nearest pane.
		return paneForPageNumber(page, orientation) + Math.round((fractionalPage - page) * widthForPageNumber(page, orientation));
	}
	
	
	//-----------------------------------------------------------------------------------------------
	// Private API
	//-----------------------------------------------------------------------------------------------
	
	private HashMap<Integer, Integer> paneCounts(int orientation)
	{
		// Created on first use, so a read also leaves an empty map behind.
		HashMap<Integer, Integer> counts = paneCounts.get(orientation);
		if (counts == null)
			paneCounts.put(orientation, counts = new HashMap<Integer, Integer>());
		return counts;
	}
	
	/**
	 * The web view's content length along the panes, in pixels: its scroll range, which View keeps
	 * protected, so it is called by reflection. 0 when it cannot be read.
	 */
	private int contentSize(WebView webView)
	{
		try {
			// getDeclaredMethod on View, since getMethod finds only public methods. invoke still
			// runs WebView's own override.
			Method range = View.class.getDeclaredMethod(isVerticalLayout() ? "computeVerticalScrollRange" : "computeHorizontalScrollRange");
			range.setAccessible(true);
			return (Integer) range.invoke(webView);
		} catch (Exception e) {
			// Any failure counts as not measured, so the page keeps its count.
			return 0;
		}
	}
	
	/**
	 * Pane images are stored under the orientation, followed by "-offset" past a page's first
	 * pane: "1", "1-1", "1-2"; the names the thumbnail control reads.
	 */
	private static String imageName(int orientation, int offset)
	{
		return offset != 0 ? String.format("%d-%d", orientation, offset) : String.format("%d", orientation);
	}
	
	/** Orientation -> page -> panes, for the pages measured. */
	private final HashMap<Integer, HashMap<Integer, Integer>> paneCounts = new HashMap<Integer, HashMap<Integer, Integer>>();
	/**
	 * Set through setImageStore before snapshots are taken or checked, since the snapshot methods
	 * use it without a null check.
	 */
	protected DocumentImageStore imageStore;
	protected DocumentDataSource dataSource;
}
