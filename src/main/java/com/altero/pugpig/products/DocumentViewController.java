/*
 * Drives a document reader: it opens a chosen document into the page control, keeps the reading
 * position in a per-document state file, and in continuous-publishing mode moves between pages
 * through a stack of level filters. openDocument builds a data source (either a level filter
 * pushed with pushFilterAndGoToPage or a plain PPDataSource), installs it through openDataSource
 * and then calls restoreState. Key-value observation of the page control and the current document
 * feeds back into this state: page moves update the saved position and the shuffle-gap tracking,
 * and document state changes reopen the document. The navigation stack, trackedVisiblePage and the
 * shuffle tracking fields are shared by the open, push, pop, save and restore paths.
 */
package com.altero.pugpig.products;

import android.graphics.Bitmap;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.data_source_filter.KGFilteredImageStore;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTableOfContentsDelegate;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.ui.TableOfContentsControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPDataSource;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Reader controller whose continuous-publishing behaviour hangs on _navigationStack, a list of
 * filter dictionaries keyed by kLevelSchema; the last entry is the filter currently installed in
 * the page control.
 */
public class DocumentViewController extends ContentViewController {

	@Override
	public void init() {
		super.init();
	}
	
	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		// Starts the shuffle gap at -1 before any document is opened; openDataSource sets it to 0
		// when a data source is installed.
		trackedPageShuffleGap = -1;
	}
	
	@Override
	public void viewDidUnload() {
		// saveState needs the current document, the page control, its data source and the pane
		// manager, so it runs before the superclass unload.
		saveState();
		super.viewDidUnload();
	}
	
	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
	}
	
	@Override
	public void closeViewController() {
		// In continuous publishing, a close first steps back one level, then rewinds to page 0,
		// and only closes once neither applies. For example, with a stack of two filters the first
		// press pops a level, a second press on page 4 goes to page 0, and a third press
		// dismisses.
		boolean closeNow = true;
		
		if (PPConfig.sharedConfig().continuousPublishing()) {
			if (_navigationStack != null && _navigationStack.size() > 1) {
				popFilterPressed();
				closeNow = false;
			}
			else if (pageControl() != null) {
				if (pageControl().pageNumber() > 0) {
					pageControl().setPageNumber(0, true);
					closeNow = false;
				}
			}
		}
		
		if (closeNow) {
			if (PPConfig.sharedConfig().continuousPublishing()) {
				dismissViewController();
			}
			else {
				returnToThumbnailView();
			}
		}
	}
	
	@Override
	protected void returnToDocumentPicker() {
		// When continuous publishing is on and a page control exists, the picker is replaced by a
		// jump to the first page.
		if (!PPConfig.sharedConfig().continuousPublishing() || pageControl() == null) {
			super.returnToDocumentPicker();
		}
		else {
			pageControl().setPageNumber(0);
		}
	}

	
	// MARK: Observing
	
	static final String kPageControlStateTimestampKey					= "timestamp";
	
	@Override
	protected void addObservers() {
		super.addObservers();
		
		// subscriptionStateChanged is registered by name, so renaming that method breaks this
		// notification.
		NotificationCenter.addObserver(this, "subscriptionStateChanged", "KGAuthChangeNotification", null);
		// Pane and page fraction changes drive the paywall refresh and the shuffle-gap tracking in
		// observeValueForKeyPath.
		pageControl().addObserver(this, "fractionalPaneNumber", 0, null);
		pageControl().addObserver(this, "fractionalPageNumber", 0, null);
	}
	
	@Override
	protected void removeObservers() {
		super.removeObservers();
		
		NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
		// The page control may already be gone at teardown, so it is checked before its observers
		// are removed.
		if (pageControl() != null) {
			pageControl().removeObserver(this, "fractionalPaneNumber");
			pageControl().removeObserver(this, "fractionalPageNumber");
		}
	}
	
	@Override
	void openDataSource(DocumentDataSource dataSource, DocumentImageStore imageStore, DocumentPaneManagement paneManager) {
		
		// Callers build their data source from trackedPageShuffleGap and trackedShuffleUrl before
		// calling this, so this reset only affects tracking that happens afterwards.
		// trackedVisiblePage at -1 makes the next page-fraction update at page 0 cross the
		// threshold (0 - (-1) = 1 > 0.95).
		trackedVisiblePage = -1;
		trackedPageShuffleGap = 0;
		
		super.openDataSource(dataSource, imageStore, paneManager);
	}
	
	@Override
	public void observeValueForKeyPath(String keyPath, Object object,
			Dictionary change, Object context) {
		super.observeValueForKeyPath(keyPath, object, change, context);
		
		if (object == pageControl()) {
			if (keyPath.equals("pageNumber")) {
				PPLog.Log("CVC: observeValueForKeyPath: pageControl, pageNumber: %d", pageControl().pageNumber());
				
				// Handle level-filtered state
				if (_restoredState) {
					
					Dictionary dictionary = null;
					Object position;
					
					if (_navigationStack != null && _navigationStack.size() > 0) {
						dictionary = _navigationStack.get(_navigationStack.size() - 1);	// Save into the last filter pushed
					}
					if (dictionary != null) {
						position = pageControl().savePosition();
						if (position != null) {
							dictionary.setObject(position, "pageControlState");
							// The position is stored on the top filter, so popping back to this
							// level later can reuse it.
							_navigationStack.set(_navigationStack.size() - 1, dictionary);
						}
						// if it's nil, don't update anything
					}
					
					saveState();
				}
			}
			else if (keyPath.equals("fractionalPageNumber")) {
				int pg;
				
				// Rounds the fractional page number to the nearest whole page, for example 3.96
				// becomes 4.
				float thisFraction = (float)Math.round(pageControl().fractionalPageNumber());
				float pageDelta = pageControl().fractionalPageNumber() - (trackedVisiblePage);
				
				float threshold = 0.95f;
				// Tracking updates only when the scroll has moved almost a whole page from the
				// last tracked page. With trackedVisiblePage 3, a fraction of 3.5 gives a delta of
				// 0.5 and is ignored, while 3.96 gives 0.96 and sets the tracked page to 4.
				if (pageDelta < -threshold || pageDelta > threshold) {
					trackedVisiblePage = (int)thisFraction;
					// Update the shuffle index also
					if (pageControl().dataSource() instanceof PPDataSource) {
						pg = pageControl().pageNumber();
						if (pg >= 0) {
							int shuffleGap = ((PPDataSource)pageControl().dataSource()).shuffleGapForPageNumber(pg);
							// A page that reports its own gap resets the counter and remembers its
							// URL. Each later page crossing with no gap counts down by one,
							// stopping at 0, so a gap of 3 reaches 0 after three such moves.
							if (shuffleGap != -1) {
								trackedPageShuffleGap = shuffleGap;
								trackedShuffleUrl = pageControl().dataSource().urlForPageNumber(pg);
							}
							else if (trackedPageShuffleGap > 0) {
								trackedPageShuffleGap --;
							}
						}
					}
				}
			}
			else if (keyPath.equals("fractionalPaneNumber")) {
				// Pane movement reschedules the paywall check, which runs after a delay rather
				// than on every fractional change.
				updatePaywallAsync();
			}
		}
		else if (object == currentDocument()) {
			if (keyPath.equals("state")) {
				PPLog.Log("CVC: observeValueForKeyPath: document, state: %d", currentDocument().state());
				
				// State values 6, 5 and 0 are taken as they stand; state 6 records the synopsis
				// screen and hides the contents.
				if (currentDocument().state() == 6) {
					PPAnalyticsManager.sharedInstance().setScreenDocumentSynopsis(currentDocument());
					
					hideTableOfContents(true, 0.3F);
				}
				else if (currentDocument().state() == 5
						|| currentDocument().state() == 0) {
					
					// Remember the page shown by the thumbnail view, if it is within the data source
					if (pageControl() != null && pageControl().dataSource() != null) {
	                    // The thumbnail page is kept only if it lies within the data source (0 to
	                    // numberOfPages - 1), so openDocument can reopen on that page's URL.
	                    if (pageControl().thumbPageNumber() >= 0 && pageControl().thumbPageNumber() < pageControl().dataSource().numberOfPages()) {
	                        setCurrentPageURL(pageControl().dataSource().urlForPageNumber((int)pageControl().thumbPageNumber()));
	                    }
	                }
					
					openDocument(currentDocument());
				}
				
				// The navigator screen is recorded only for state 5 while the page control is not
				// in full-page mode.
				if (currentDocument() != null && currentDocument().state() == 5 && pageControl() != null && !pageControl().isFullPageMode()) {
					PPAnalyticsManager.sharedInstance().setScreenDocumentNavigator(currentDocument());
				}
				
				if (PPDocumentUtils.downloadFailed(currentDocument())) {
					PPAnalyticsManager.sharedInstance().trackDownloadFailed(currentDocument());
				}
			}
			else if (keyPath.equals("coverImage")) {
				// Put the newly available cover image into the cover view.
				
				PPLog.Log("CVC: observeValueForKeyPath: document, coverImage");
				Bitmap coverImage = currentDocument().coverImage();
				
				if (coverImage != null && pageControl() != null && pageControl().coverView() != null) {
					// The cover is set only when the bitmap, the page control and its cover view
					// all exist.
					pageControl().coverView().setImageBitmap(coverImage);
				}
			}
			else {
				PPLog.Log("CVC: observeValueForKeyPath: document, unused keyPath: %s", keyPath);
			}
		}
	}
	
	@Override
	public void selectPageWithToken(PPUniquePageToken token) {
		if (_navigationStack != null && _navigationStack.size() > 1) {
			// Pops back to the base filter, since the token refers to the first level. The second
			// argument is true only on the final pop, when two entries remain, but the
			// two-argument overload drops it. For example, a stack of three pops twice, passing
			// false and then true.
			while (_navigationStack.size() > 1) {
				popFilterAndRestoreState(false, _navigationStack.size() == 2);
			}
		}
		KGAnalyticsManager.sharedInstance().trackTableOfContentsItemClicked();
		pageControl().goToPageForUniqueToken(token);
		hideTableOfContents(true, 0.3F);
	}
	
	@Override
	void searchSelectionChanged(SearchControl sender) {
		if (_searchControl.currentResult() != null && !_searchControl.currentResult().isEmptyResult()) {
			URL url = _searchControl.dataSource().urlForPageNumber(_searchControl.currentResult().pageNumber());
			// Is the new page part of a filtered group?
			if (url != null && pageControl().dataSource().pageNumberForURL(url) == -1) {
				if (currentDocument().dataSource() instanceof DocumentExtendedDataSource) {
					
	            	int destinationPage = ((DocumentExtendedDataSource)currentDocument().dataSource()).pageNumberForURL(url);
	            	if (destinationPage != -1) {
	            		ArrayList<String> destinationLevels = ((DocumentExtendedDataSource)currentDocument().dataSource()).propertiesForPageNumber(destinationPage, kLevelSchema);
	            		
	            		String destinationLevel = null;
	            		if (destinationLevels != null && destinationLevels.size() > 0) {
	            			// Only the first level property of the destination page is used.
	            			destinationLevel = destinationLevels.get(0);	// For now, use the first.
	            		}
	                	
		            	// We're on a different level-filtered group. Do we have it in the navigation stack?
	                	int navigationStackCount = (_navigationStack != null) ? _navigationStack.size() : 0;
		            	int stackIndex = -1;
		            	if (destinationLevel != null) {
			            	for (int i = 0; i < navigationStackCount; i ++) {
			            		Dictionary filter = _navigationStack.get(i);
			            		// An entry must both carry the destination level and, when rebuilt
			            		// as a data source, contain the URL. A match on level alone is not
			            		// enough, because the same level can appear with different
			            		// contents deeper in the stack.
			            		boolean matchesLevel = filter.objectForKey(kLevelSchema).equals(destinationLevel);
			            		if (matchesLevel) {
									PPDataSource dataSource = PPDataSource.dataSourceForProperties(currentDocument().dataSource(), filter);
									if (dataSource.pageNumberForURL(url) != -1) {
										stackIndex = i;
										break;
									}
			            		}
			            	}
		            	}
		            	
		            	if (stackIndex != -1) {
		            		// Pops enough entries to leave the matching filter on top. For
		            		// example, with three entries and a match at index 0 this pops 3 - 0 -
		            		// 1 = 2 times, without restoring the saved position.
		            		for (int i = 0; i < (navigationStackCount - stackIndex - 1); i ++) {
		            			boolean restoreState = false;
		            			boolean animated = true;
		            			popFilterAndRestoreState(restoreState, animated);
		            		}
		            	}
		            	else {
		            		// When no entry matches, a new filter for the level is pushed and the
		            		// page control jumps straight to the URL. If no level was found, the
		            		// filter carries a null level.
		            		Dictionary filter = new Dictionary();
		            		filter.setObject(destinationLevel, kLevelSchema);
		            		boolean animated = true;
		            		pushFilterAndGoToPage(filter, url, animated);
		            	}
	            	}
	            }
			}
		}
		
		super.searchSelectionChanged(sender);
	}
	
	@Override
	public boolean documentDidClickLink(PagedDocControl doc, URL url) {
		boolean result = false;
		
		// If we clicked a URL for a page we don't know about, it might be a deep link to a level; in which case, honour it.
		if (pageControl().dataSource().pageNumberForURL(url) == -1) {
			DocumentDataSource originalDataSource = currentDocument().dataSource();
			if (originalDataSource instanceof DocumentExtendedDataSource) {
				int destinationPage = originalDataSource.pageNumberForURL(url);
				// The link is redirected only when the unfiltered document has the page and the
				// page carries a level. Otherwise the link is reported to analytics as an external
				// open and false is returned.
				if (destinationPage != -1) {
					ArrayList properties = ((DocumentExtendedDataSource)originalDataSource).propertiesForPageNumber(destinationPage, kLevelSchema);
					if (properties != null && properties.size() > 0) {
						String destinationLevel = (String)properties.get(0);
						Dictionary filter = new Dictionary();
						filter.setObject(destinationLevel, kLevelSchema);
						
						pushFilterAndGoToPage(filter, url, true);
						result = true;
					}
				}
			}
			if (!result) {
				PPAnalyticsManager.sharedInstance().trackExternalLinkOpened(url.toString());
			}
		}
		return result;
	}
	
	@Override
	public void documentDidExecuteCommand(PagedDocControl doc, URL url) {
		// Handles a getUserInfo command by calling the page's named callback with the first
		// user-info value for the requested scheme. For example, callback=cb with value abc runs
		// cb("abc"), and a missing value runs cb(null). Every command is then passed to the
		// superclass as well.
		if (url.getHost().equals("getUserInfo")) {
			Dictionary params = URLUtils.URLQueryParameters(url);
			String callback = (String)params.objectForKey("callback");
			if (callback != null) {
				String scheme = (String)params.objectForKey("scheme");
				String value = null;
				
				Dictionary userInfo = PPPurchasesManager.sharedManager().userInfo();
				if (userInfo != null) {
					ArrayList values = (ArrayList)userInfo.objectForKey(scheme);
					if (values != null && values.size() > 0) {
						value = (String)values.get(0);
					}
				}
				if (value != null) {
					// The value is escaped for JavaScript and quoted, so it is passed to the
					// callback as a string literal.
					value = String.format("\"%s\"", StringUtils.stringAsJavascriptEscapedString(value));
				}
				else {
					value = "null";
				}
				// Now evaluate the user info as a javascript call result.
				
				callback = String.format("%s(%s)", callback, value);
				doc.stringByEvaluatingScript(callback);
			}
		}
		
		super.documentDidExecuteCommand(doc, url);
	}
	
	private void setupTableOfContents() {
		// Runs only when the contents view is a TableOfContentsControl and a document is open. An
		// explicit iconplacement from the document's toc_style category takes priority over
		// detecting icons.
		if (tocProvider().tableOfContentsView() instanceof TableOfContentsControl) {
			
			// Do we have a knowledge of the preference?
			PPTableOfContentsDelegate.IconStyle tocStyle = PPTableOfContentsDelegate.IconStyle.Unspecified;
			
			if (currentDocument() != null) {
				// Look up the icon placement on the current document.
				String feedStyle = currentDocument().categoryWithScheme("http://schema.pugpig.com/toc_style");
				if (feedStyle != null) {
					Dictionary styles = PPStringUtils.dictionaryFromPugpigPropertyString(feedStyle);
					if (styles != null) {
						String iconPlacement = (String)styles.objectForKey("iconplacement");
						if (iconPlacement != null) {
							// The comparison ignores case, so Left and LEFT both select left
							// icons; unknown values leave the style unspecified.
							iconPlacement = iconPlacement.toLowerCase();
							if (iconPlacement.equals("left")) {
								tocStyle = PPTableOfContentsDelegate.IconStyle.Left;
							}
							else if (iconPlacement.equals("right")) {
								tocStyle = PPTableOfContentsDelegate.IconStyle.Right;
							}
							else if (iconPlacement.equals("none")) {
								tocStyle = PPTableOfContentsDelegate.IconStyle.None;
							}
						}
					}
				}
				
				// Dynamically decide if we have icons
				if (tocStyle == PPTableOfContentsDelegate.IconStyle.Unspecified) {
					// Now introspect if we have TOC icons to show
					DocumentDataSource ds = currentDocument().dataSource();
					if (PPDataSourceUtils.implementsEntryForPageNumber(ds)) {	// Check in advance before querying entries
						// Scans pages in order and stops at the first entry with an icon link.
						// That means placing icons on the left, and any icon anywhere in the
						// document turns them on for the whole contents.
						for (int pageNumber = 0; pageNumber < ds.numberOfPages(); pageNumber++) {
							AtomEntry entry = PPDataSourceUtils.entryForPageNumber(ds, pageNumber);
							if (entry != null && entry.urlFromQuery("atom:link[@rel='icon']/@href") != null) {
								tocStyle = PPTableOfContentsDelegate.IconStyle.Left;
								break;
							}
						}
					}
				}
				
				if (tocStyle == PPTableOfContentsDelegate.IconStyle.Unspecified) {
					tocStyle = PPTableOfContentsDelegate.IconStyle.None;	// Fall back to no icons
				}
				
				PPTableOfContentsDelegate.setupTableOfContents((TableOfContentsControl)tocProvider().tableOfContentsView(), tocStyle);
			}
		}
	}

	private void setTableOfContentsDataSource(DocumentExtendedDataSource dataSource) {
		if (dataSource != null) {
			// The contents view shows only pages that shouldHidePageNumberInToC does not exclude;
			// page numbers in the wrapped source are the unfiltered ones.
			KGFilteredDataSource.FilterPredicate predicate = new KGFilteredDataSource.FilterPredicate() {
				@Override
				public boolean apply(DocumentExtendedDataSource dataSource, int pageNumber) {
					return !PPDataSourceUtils.shouldHidePageNumberInToC(dataSource, pageNumber);
				}
			};
			
		    KGFilteredDataSource filteredDataSource = new KGFilteredDataSource(dataSource, predicate);
			tocProvider().setDataSource(filteredDataSource);
			// After installing a new source, the contents selection is moved to the page currently
			// shown.
			tocProvider().updateContentsSelectionForPageWithToken(pageControl().uniqueTokenForCurrentPage());
		}
	}
	
	public void openDocument(Document document) {
		// Documents with a custom data source are handed to the app delegate, and none of the
		// state below is touched.
		if (PPDataSourceUtils.isCustomDataSource(document.dataSource())) {
			appDelegate().openDocument(document);
		}
		else {
			setCurrentDocument(document);
			
			if (documentActionsView() != null) {
				documentActionsView().setCurrentDocument(currentDocument());
			}
			
			refreshProducts();
			
			if (pageControl() != null) {
				
				// Load the cover now.
				if (pageControl().coverView() != null) {
					// A failure to decode the cover is only logged, so opening the document goes
					// on without a cover.
					try {
						// Loading the cover can run out of memory, so let's trap it.
						Bitmap coverImage = currentDocument().coverImage();
						if (coverImage != null) {
							pageControl().coverView().setImageBitmap(coverImage);
						}
					}
					catch (OutOfMemoryError oome) {
						Helper.Log("Out of memory error, cover image for %s (%s)", document.uuid(), oome.getMessage());
					}
				}
				
				
				// The reading marker is cleared first and set again only when the document is
				// downloaded, so a document that is not downloaded never stays marked as being
				// read.
				DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
				
				if (currentDocumentIsDownloaded()) {
					// Only set up the table of contents once the document is downloaded.
					setupTableOfContents();
					
					DocumentManager.sharedManager().setCurrentlyReadingDocument(document);
					
					pageControl().setShowAllPanes(showAllPanesForDocument(document));
					
					// _paneManager is assigned here, before any data source is opened; saveState
					// writes nothing while it is null.
					_paneManager = document.paneManagerWithClass(PPConfig.sharedConfig().paneManagerClassForDocument(document));
					
					DocumentDataSource dataSource = document.dataSource();
					DocumentImageStore imageStore = document.imageStore();
					
					boolean foundFilter = false;
						
					// We take a hardcoded table of contents for now (all items with level 1)
					if (PPConfig.sharedConfig().continuousPublishing() && PPDataSourceUtils.dataSourceHasLevels(document.dataSource())) {
						_navigationStack = new ArrayList();
						
						// Select level 1.
						Dictionary filter = new Dictionary();
						filter.setObject("1", kLevelSchema);
						pushFilterAndGoToPage(filter, null);
						foundFilter = true;
					}
					
					if (!foundFilter) {
						// Without level filtering, the whole document is wrapped with the page URL
						// remembered from the thumbnail view and the current shuffle tracking.
						dataSource = PPDataSource.dataSourceForProperties(dataSource, null, currentPageURL(), trackedPageShuffleGap, trackedShuffleUrl);
						
						openDataSource(dataSource, imageStore, _paneManager);
						
						setTableOfContentsDataSource((DocumentExtendedDataSource)dataSource);
						
						refreshToolbarIcons();
					}
					
					_searchControl.setDataSource(dataSource);
					
					// pageNumber is fixed at -1 here, so the page control is first set to page 0
					// and restoreState then always runs.
					float pageNumber = -1.0f;
	
					pageControl().setPageNumber(pageNumber == -1.0f ? 0 : (int)pageNumber);
					// The remembered page URL is cleared once it has been used to build the data
					// source, so a later open does not reuse it.
					setCurrentPageURL(null);
					
					// Only do this if we didn't install the current page.
					if (pageNumber == -1.0f) {
						restoreState();
					}
					
					// Only for state 5 is the document switched into full-page view, after a
					// delay.
					if (currentDocument().state() == 5) {
						// Show the document once its data source is installed
						showNewlyOpenedDocumentAsync();
					}
					
					_drawerContainer.setDrawerLockMode(tableOfContentsDrawerLockMode());
					
					// A previewable document that has not been purchased counts as a preview open;
					// all other documents count as a full open.
					if (PPDocumentUtils.hasPreview(document) && !document.isPurchased()) {
						KGAnalyticsManager.sharedInstance().trackPreviewOpen(document);
					}
					else {
						KGAnalyticsManager.sharedInstance().trackDocumentOpen(document);
					}
				}
				else {
					// A document that is not downloaded leaves the page control empty and out of
					// full-page mode.
					clearDataSource();
					pageControl().layoutSubviews();
					
					pageControl().setFullPageMode(false);
					
					refreshToolbarIcons();
				}
				updatePaywall(pageControl().paneNumber());
			}
		}
	}
	
	private void showNewlyOpenedDocumentAsync() {
		// Schedules showNewlyOpenedDocument by name after one second.
		PPDispatchUtils.performNewSelectorAfterDelay(this, "showNewlyOpenedDocument", null, 1.0);
	}
	
	private void showNewlyOpenedDocument() {
		if (pageControl() != null 
				&& pageControl().dataSource() != null 
				&& pageControl().innerPagedDocControlEx() != null 
				&& pageControl().innerPagedDocControlEx().dataSource() != null) {
			// Goes to full-page mode only once the outer and inner page controls both have data
			// sources; until then it reschedules itself every second.
			pageControl().setFullPageMode(true, true);
			
			pageControl().startSnapshotting();
		}
		else {
			// Not ready yet, try again later
			showNewlyOpenedDocumentAsync();
		}
	}
	
	void setCurrentDocument(Document currentDocument) {
		// Observes only one document at a time: the old document's state and coverImage observers
		// are removed before the new document's are added. Setting the same document again does
		// nothing.
		if (currentDocument != _currentDocument) {
			if (_currentDocument != null) {
				_currentDocument.removeObserver(this, "state");
				_currentDocument.removeObserver(this, "coverImage");
			}
			
			_currentDocument = currentDocument;
			
			_currentDocument.addObserver(this, "state", 0, null);
			_currentDocument.addObserver(this, "coverImage", 0, null);
			
			if (documentActionsView() != null) {
				documentActionsView().setCurrentDocument(currentDocument);
			}
		}
	}
	
	
	// MARK: Filters and navigation
	
	static String kPageControlStateNavigationStackKey					= "navigationStack";

	static String kPageControlStateTokenKey							= "token";
	
	/**
	 * Per-document state file, kept in the document's configuration path.
	 */
	static String kPageControlFileName										= "pageControlState.plist";
	
	private void saveState() {
		if (currentDocument() != null && pageControl() != null 
				&& pageControl().dataSource() != null 
				&& _paneManager != null) {
			
			String statePath = StringUtils.stringByAppendingPathComponent(currentDocument().configurationPath(), kPageControlFileName);
			
			// Merges into the existing file, so keys that are not rewritten here keep their old
			// values.
			Dictionary pageControlState = Dictionary.withContentsOfFile(statePath);
			if (pageControlState == null) {
				pageControlState = new Dictionary();
			}
			
			// In filtered mode the whole stack is saved, with each filter carrying its own
			// position; otherwise only the page control's position is saved.
			if (_navigationStack != null) {
				// Save the navigationStack
				pageControlState.setObject(_navigationStack, kPageControlStateNavigationStackKey);
			}
			else {
				// Safe to set position
				Object position = pageControl().savePosition();
				if (position != null) {
					pageControlState.setObject(position, "position");
				}
			}
			PPUniquePageToken token = pageControl().uniqueTokenForCurrentPage();
			if (token != null) {
				// The token is serialised with the document's cache so that restoreState can
				// rebuild it with the same cache.
				pageControlState.setObject(token.serialisableDictionaryWithCache(currentDocument().cache()), kPageControlStateTokenKey);
			}
			pageControlState.setObject(new Date(), kPageControlStateTimestampKey);
			
			pageControlState.writeToFile(statePath);
		}
	}
	
	private void restoreState() {
		if (pageControl() != null && currentDocument() != null) {
			String statePath = StringUtils.stringByAppendingPathComponent(currentDocument().configurationPath(), kPageControlFileName);
			
			Dictionary pageControlState = Dictionary.withContentsOfFile(statePath);
			if (pageControlState != null) {
				
				int timeout = PPConfig.sharedConfig().returnToFrontPageTimeoutInSeconds();
				Date timestamp = (Date)pageControlState.objectForKey(kPageControlStateTimestampKey);
				
				if (timeout > 0 && timestamp != null) {
					// A negative number of seconds means the state was saved in the past. For
					// example, with a 3600-second timeout and a save two hours ago, seconds is
					// -7200, which is less than -3600, so nothing is restored. A timeout of 0 or
					// less turns this check off.
					long seconds = (timestamp.getTime() - (new Date()).getTime()) / 1000;
		        	if (seconds < -timeout) {
		        		// It's outside the timeout, so don't restore the state
		        		return;
		        	}
				}
				
				PPUniquePageToken token = PPUniquePageToken.uniqueTokenWithSerialisedDictionary((Dictionary)pageControlState.objectForKey(kPageControlStateTokenKey), currentDocument().cache());
				
				ArrayList<Dictionary> oldNavigationStack = (ArrayList<Dictionary>)pageControlState.objectForKey(kPageControlStateNavigationStackKey);
				if (oldNavigationStack != null && oldNavigationStack.size() > 0) {
					
					// The last filter is taken off the saved stack and pushed again below, which
					// installs its data source and puts it back on the stack.
					Dictionary top = oldNavigationStack.remove(oldNavigationStack.size() - 1);	// The token is held on the last item in the previous stack
					
					PPDataSource dataSource = PPDataSource.dataSourceForProperties(currentDocument().dataSource(), top, null, trackedPageShuffleGap, trackedShuffleUrl);
					// The saved stack is reused only if its top filter still matches pages. If
					// not, the stack is dropped and the token from the file is looked up in
					// whatever data source is already installed.
					if (dataSource.numberOfPages() > 0) {
						_navigationStack = oldNavigationStack;
						pushFilterAndGoToPage(top, null);	// Back on the stack and installed, so the token is looked up in its pages
						
						token = PPUniquePageToken.uniqueTokenWithSerialisedDictionary((Dictionary)top.objectForKey("pageControlState"), currentDocument().cache());
					}
				}
				
				// If the token is missing or no longer resolves to a page, the reader falls back
				// to page 0.
				if (!pageControl().goToPageForUniqueToken(token)) {
					pageControl().setPageNumber(0);
				}
			}
		}
	}

	
	private void pushFilterAndGoToPage(Dictionary filter, URL url) {
		
		// The caller must have created _navigationStack already; the filter becomes the new top
		// before its data source is built.
		_navigationStack.add(filter);
		
		PPDataSource dataSource = PPDataSource.dataSourceForProperties(currentDocument().dataSource(), filter, url, trackedPageShuffleGap, trackedShuffleUrl);
		// Instantiate a new filter (due to lazy image store etc) and install in page control
		DocumentImageStore imageStore = new KGFilteredImageStore(currentDocument().imageStore(), dataSource);
		
		openDataSource(dataSource, imageStore, _paneManager);
		
		refreshToolbarIcons();
		
		// TOC handling
		if (_navigationStack.size() == 1) {
			// Use the new filter as the TOC source
			setTableOfContentsDataSource(dataSource);
		}
		else {
			tocProvider().updateContentsSelectionForPageWithToken(null);
		}
		
		// Having installed the new data source, we can now jump to a particular page (if a URL was passed in) or restore state
		if (url != null) {
			int destinationPage = dataSource.pageNumberForURL(url);
			if (destinationPage > -1) {
				pageControl().setPageNumber(destinationPage);
			}
		}
		else if (filter.objectForKey("pageControlState") != null) {
			// Try to restore a pane we held on this level (or sub-level)
			Integer restorePosition = (Integer)filter.objectForKey("pageControlState");
			// The stored position is applied only if it lies within 0 to numberOfPages - 1 of the
			// newly installed source.
			if (restorePosition.intValue() >= 0 && restorePosition.intValue() < pageControl().numberOfPages()) {
				pageControl().restorePosition(restorePosition);
			}
		}
		
		updatePaywall(pageControl().paneNumber());
	}
	
	void popFilterAndRestoreState(boolean restore) {
		
		// Never removes the base filter, so a stack of one or none is left unchanged.
		if (_navigationStack != null && _navigationStack.size() > 1) {
			
			_navigationStack.remove(_navigationStack.size() - 1);
			
			Dictionary filter = _navigationStack.get(_navigationStack.size() - 1);
			
			PPDataSource dataSource = PPDataSource.dataSourceForProperties(currentDocument().dataSource(), filter, null, trackedPageShuffleGap, trackedShuffleUrl);
			
			// Instantiate a new filter (due to lazy image store etc) and install in page control
			DocumentImageStore imageStore = new KGFilteredImageStore(currentDocument().imageStore(), dataSource);
			
			openDataSource(dataSource, imageStore, _paneManager);
			
			refreshToolbarIcons();
			
			// Now try to restore position down at this level.
			if (restore && _navigationStack != null && _navigationStack.size() > 0) {
				Dictionary top = _navigationStack.get(_navigationStack.size() - 1);
				if (top != null) {
					PPUniquePageToken token = PPUniquePageToken.uniqueTokenWithSerialisedDictionary((Dictionary)top.objectForKey("pageControlState"), currentDocument().cache());
					
					if (!pageControl().goToPageForUniqueToken(token)) {
						pageControl().setPageNumber(0);
					}
				}
				
				if (filter.objectForKey("pageControlState") != null) {
					pageControl().restorePosition(filter.objectForKey("pageControlState"));
				}
				else {
					pageControl().setPageNumber(0);
				}
			}
			
			updatePaywall(pageControl().paneNumber());
		}
	}
	
	
	// MARK: Required private methods
	
	private void pushFilterAndGoToPage(Dictionary filter, URL url, boolean animated) {
		// The animated flag is accepted but not used.
		pushFilterAndGoToPage(filter, url);
	}
	
	void popFilterAndRestoreState(boolean restore, boolean animated) {
		// The animated flag is accepted but not used.
		popFilterAndRestoreState(restore);
	}
	
	private void popFilterPressed() {
		boolean restore = true;
		boolean animated = true;
		popFilterAndRestoreState(restore, animated);
	}
	
	
	public void goToDeepLinkPage(int pageNumber) {
		// Go to the level at this page number
		if (PPConfig.sharedConfig().continuousPublishing() && pageNumber != -1) {
			DocumentDataSource dataSource = currentDocument().dataSource();
			
			// Assumes the document's data source is a DocumentExtendedDataSource in
			// continuous-publishing mode.
			ArrayList properties = ((DocumentExtendedDataSource)dataSource).propertiesForPageNumber(pageNumber, kLevelSchema);
			
			if (properties != null && properties.size() > 0) {
				Dictionary filter = new Dictionary();
				filter.setObject(properties.get(0), kLevelSchema);
				
				boolean animated = true;
				pushFilterAndGoToPage(filter, dataSource.urlForPageNumber(pageNumber), animated);
			}
		}
		else {
			// Just set the page number (no level filtering)
			pageControl().setPageNumber(pageNumber);
		}
	}
	
    /**
     * Last whole page counted by the fractionalPageNumber handler; -1 after openDataSource until
     * the first update.
     */
    protected int trackedVisiblePage;
	
	protected void updatePaywallAsync() {
		// Without a paywall, no refresh is scheduled at all.
		if (_paywall != null) {
			// Refresh the paywall after a short delay
			PPDispatchUtils.performNewSelectorAfterDelay(this, "updatePaywallForCurrentPane", null, 0.5);
		}
	}

	private void subscriptionStateChanged() {
		
		if (pageControl() != null) {
		
			// Keeps the page markup and custom data in step with the subscription: the body class
			// is present only for subscribers, and ppUserInfo is present only while user info
			// exists.
			if (PPPurchasesManager.sharedManager().isSubscriber()) {
				pageControl().addBodyClass("pp-is-subscribed");
			}
			else {
				pageControl().removeBodyClass("pp-is-subscribed");
			}
			
			Dictionary customDataDictionary = pageControl().customDataDictionary();
			Dictionary userInfo = PPPurchasesManager.sharedManager().userInfo();
			
			if (userInfo != null) {
				customDataDictionary.setObject(userInfo, "ppUserInfo");
			}
			else {
				customDataDictionary.removeObjectForKey("ppUserInfo");
			}
			
			// The updated dictionary is set back so the page control picks up the change.
			pageControl().setCustomDataDictionary(customDataDictionary);
			
			updatePaywall(pageControl().paneNumber());
			
			// The audio track list is refreshed too, when an audio control exists.
			if (_audioControl != null) {
				_audioControl.refreshTracklist();
			}
		}
	}
	
}
