package com.altero.pugpig.products;

import android.content.Intent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotTypes;
import com.altero.pugpig.ui.DocumentPicker;
import com.altero.pugpig.ui.DocumentPickerDelegate;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPFilterToolbar;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPToolbar;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;

/**
 * The start screen, the app's launcher activity: the library of the DocumentManager's issues in a
 * DocumentPicker (covers, names, state buttons and progress), under the filter tabs of Config
 * "Filters" and the promo slots of Config "Promo Slots". Choosing an issue that is not downloaded
 * downloads it; a downloaded one is opened. The library follows the feed as it loads.
 */
public class StartViewController extends AppCompatViewController implements DocumentPickerDelegate {

	/**
	 * The issue last chosen (tapped) to download or open; PPDownloadDelegate retries its failed
	 * assets.
	 */
	public Document latestDocument;

	PPToolbar toolbar;
	PPFilterToolbar filterToolbar;
	DocumentPicker documentPicker;

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		PPTheme theme = PPTheme.currentTheme();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(theme.colorForKey("Picker.BackgroundColor", 0xFF37474F));
		view().addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		addToolbar(layout);

		filterToolbar = new PPFilterToolbar(this);
		layout.addView(filterToolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addFilters();

		addPromoSlots(layout, (int)theme.scaleToDisplaySize(60.0f));

		documentPicker = new DocumentPicker(this);
		documentPicker.setMostRecentDocumentFirst(true);
		documentPicker.setShouldShowDocumentName(true);
		documentPicker.setShouldShowDownloadButton(true);
		documentPicker.setShouldSnap(true);
		documentPicker.setBlankErrorMessage(StringUtils.getLocalizedString("pugpig_label_docpicker_noissues", "No issues available"));
		documentPicker.setDelegate(this);
		documentPicker.addActionForControlEvents(this, "documentChosen", 2);
		layout.addView(documentPicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

		NotificationCenter.addObserver(this, "refreshDocuments", DocumentManager.OPDSChangedNotification, null);
		filterToolbar.addActionForControlEvents(this, "filterChanged", 2);
		// Selecting the first tab shows its issues; with no filters every issue is shown
		filterToolbar.setCurrentFilterIndex(0);
		if (filterToolbar.currentFilterIndex() < 0)
			refreshDocuments();

		PPAnalyticsManager.sharedInstance().setScreenStorefront();
		showSlideshowOnce();
	}

	@Override
	public void viewDidUnload() {
		NotificationCenter.removeObserver(this, DocumentManager.OPDSChangedNotification, null);
		if (documentPicker != null)
			documentPicker.setDocuments(null);	// the picker stops observing the documents
		super.viewDidUnload();
	}

	/**
	 * The filters of Config "Filters", each a dictionary with the filter's "Class" (a name in
	 * package documentfilters, or a full class name) and its "Parameters".
	 */
	private void addFilters() {
		ArrayList<Dictionary> providers = PPConfig.sharedConfig().filterProviders();
		if (providers == null)
			return;
		for (Dictionary provider : providers) {
			PPDocumentFilter filter = PPCustomClassHelper.instanceFromName((String)provider.objectForKey("Class"), PPDocumentFilter.class);
			if (filter != null) {
				filter.initWithParameters((Dictionary)provider.objectForKey("Parameters"));
				filterToolbar.addFilter(filter);
			}
		}
	}

	/**
	 * A row of the promo slots of Config "Promo Slots", each a dictionary of "Images" (each with
	 * "URL", "Width" and "Height") and an optional "Link" opened when the slot is tapped.
	 */
	private void addPromoSlots(LinearLayout layout, int height) {
		ArrayList promos = PPConfig.sharedConfig().arrayForKey("Promo Slots");
		if (promos.isEmpty())
			return;
		LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER_HORIZONTAL);
		for (Object promo : promos) {
			ArrayList<URL> urls = new ArrayList<URL>();
			ArrayList<Size> sizes = new ArrayList<Size>();
			for (Object image : (ArrayList)((Dictionary)promo).objectForKey("Images")) {
				urls.add(((Dictionary)image).URLStringForKey("URL"));
				sizes.add(new Size(((Dictionary)image).integerForKey("Width"), ((Dictionary)image).integerForKey("Height")));
			}
			final PromoSlot slot = new PromoSlot(this);
			slot.setType(PromoSlotTypes.Image);
			slot.setImageUrls(urls);
			slot.setImageDimensions(sizes);
			slot.setLink(URLUtils.URLWithString((String)((Dictionary)promo).objectForKey("Link")));
			slot.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (slot.link() != null)
						Application.openURL(slot.link());
				}
			});
			row.addView(slot, new LinearLayout.LayoutParams((int)slot.promoWidthForHeight(height), height));
		}
		layout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** Shows the issues of the selected filter tab (all issues when there are no tabs). */
	void refreshDocuments() {
		int filterIndex = filterToolbar.currentFilterIndex();
		documentPicker.setDocuments(filterIndex >= 0 ? filterToolbar.documentsForFilterIndex(filterIndex) : DocumentManager.sharedManager().documents());
	}

	/** Control event 2 of the filter tabs: another tab was selected. */
	void filterChanged(PPFilterToolbar toolbar) {
		refreshDocuments();
	}

	/** Control event 2 of the picker: a downloaded issue was chosen. */
	void documentChosen(DocumentPicker picker) {
		openDocument(picker.selectedDocument());
	}

	/** Opens the issue: the one place the start screen hands an issue to the reader. */
	void openDocument(Document document) {
		latestDocument = document;
		Helper.Log("Open issue %s", document.name());
		((AppDelegate)Application.delegate()).openDocument(document);
	}

	/**
	 * The picker toolbar ("Picker.Toolbar": scrapbook, account and settings icons) titled with the
	 * active feed's name (see viewWillAppear); when Config has more than one feed, the title opens
	 * the feed picker, which also opens by itself until a feed has been chosen.
	 */
	private void addToolbar(LinearLayout layout) {
		toolbar = new PPToolbar(this);
		toolbar.setThemePrefix("Picker.Toolbar");
		layout.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ArrayList feeds = PPConfig.sharedConfig().endpoints();
		if (feeds.size() > 1) {
			toolbar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showFeedPicker();
				}
			});
			if (new UserDefaults().stringForKey(AppDelegate.ACTIVE_ENDPOINT_KEY) == null)
				showFeedPicker();
		}
	}

	/** The title names the active feed, also when the screen is back from the feed picker. */
	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
		String title = StringUtils.getLocalizedString("app_name", "");
		String active = ((AppDelegate)Application.delegate()).activeEndpoint();
		for (Object feed : PPConfig.sharedConfig().endpoints())
			if (((Dictionary)feed).objectForKey("URL").equals(active))
				title = (String)((Dictionary)feed).objectForKey("Name");
		toolbar.setTitle(title);
	}

	void showFeedPicker() {
		PPAnalyticsManager.sharedInstance().setScreenFeedPicker();
		presentViewController(ViewLauncher.launcherForClass(FeedPickerViewController.class));
	}

	/** The slideshow of R.array.slideshow_images introduces the app at its first start. */
	private void showSlideshowOnce() {
		UserDefaults defaults = new UserDefaults();
		if (!defaults.boolForKey(SLIDESHOW_SHOWN_KEY)) {
			defaults.setBool(true, SLIDESHOW_SHOWN_KEY);
			defaults.synchronize();
			startActivity(new Intent(this, SlideshowActivity.class));
		}
	}

	static final String SLIDESHOW_SHOWN_KEY = "KGSlideshowShown";

	// ******************************** DocumentPickerDelegate ******************************** //

	/** A tap on the item's cover or button chooses its issue: it becomes the latest. */
	public void documentPickerDidAddControlsForDocument(DocumentPicker picker, final Document doc, RelativeLayout itemContainer) {
		View.OnTouchListener chooser = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
					latestDocument = doc;
				return false;	// the picker's own click follows
			}
		};
		itemContainer.findViewWithTag(1).setOnTouchListener(chooser);
		itemContainer.findViewWithTag(4).setOnTouchListener(chooser);
	}

	/** Cover flow: items shrink and fade away from the centre. */
	public void documentPickerWillRenderDocument(DocumentPicker picker, Document doc, View itemContainer, float offsetFromCentre) {
		float distance = Math.min(Math.abs(offsetFromCentre), 1.0f);
		itemContainer.setScaleX(1.0f - 0.2f * distance);
		itemContainer.setScaleY(1.0f - 0.2f * distance);
		itemContainer.setAlpha(1.0f - 0.4f * distance);
	}
}
