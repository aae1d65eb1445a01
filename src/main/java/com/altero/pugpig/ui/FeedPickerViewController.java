/*
 * Shows the feeds listed in the app config as a centred table and, when a row is tapped, makes
 * that entry's "URL" the app delegate's active endpoint. init() loads the feed list, onCreate adds
 * the background image, title and table to the root view, and viewDidLoad styles them and works
 * out the row height from the list font. layoutSubviews then sizes everything from that row height
 * and the feed count, on each appearance and after rotation. The background image is chosen by
 * orientation, and each cell shows an entry's "Name".
 */
package com.altero.pugpig.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class FeedPickerViewController extends StandardViewController implements TableView.Delegate, TableView.DataSource
{
	private static final int cellLabelId = 1;
	private static final float textFontSize = 24.f;
	
	private AppDelegate appDelegate;
	/**
	 * Dictionary entries from the config's endpoints, in table row order; each is read by "Name"
	 * for its cell and by "URL" when selected.
	 */
	private ArrayList feeds;
	private boolean wasBackPressed = false;

	private RelativeLayout view;
	private ImageView backgroundImage;
	private Label titleLabel;
	private TableView feedListView;
	
	/**
	 * Set in viewDidLoad and used for row height, table height and the title gap, so
	 * layoutSubviews must not run before viewDidLoad.
	 */
	private float cellHeight;

	public FeedPickerViewController()
	{
		super(R.layout.plainview);
	}

	/**
	 * Must be called before the view appears, since layout and the data source read feeds.
	 */
	public void init()
	{
		setup();
	}

	private void setup()
	{
		PPConfig config = PPConfig.sharedConfig();
		appDelegate = (AppDelegate)Application.delegate();
		feeds = config.endpoints();
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		view = (RelativeLayout)findViewById(R.id.root);

		PPTheme theme = PPTheme.currentTheme();

		// Every subview starts with this frame; layoutSubviews replaces all of them.
		float w = theme.scaleToDisplaySize(1024.f);
		float h = theme.scaleToDisplaySize(1024.f);
		Rect frame = new Rect(0,0,w,h);

		backgroundImage = new ImageView(getContext());
		PPViewUtils.addSubview(view, backgroundImage, frame, 18);

		titleLabel = new Label(getContext());
		PPViewUtils.addSubview(view, titleLabel, frame, 10);

		feedListView = new TableView(getContext());
		PPViewUtils.addSubview(view, feedListView, frame, 13);
		feedListView.setShadowWidth(0);
	}

	@Override
	public void viewDidLoad()
	{
		super.viewDidLoad();
		PPTheme theme = PPTheme.currentTheme();

		view.setBackgroundColor(theme.colorForKey("Feeds.BackgroundColor"));		
		
		titleLabel.setGravity(Gravity.CENTER);
		int color = theme.colorForKey("Feeds.Title.TextColor");
		// NO_COLOR_PROVIDED from the theme is taken as "no title colour given" and replaced with
		// opaque black.
		titleLabel.setTextColor((color == PPColorUtils.NO_COLOR_PROVIDED) ? 0xff000000 : color);		
		titleLabel.setFont(theme.fontForKey("Feeds.Title.Font", textFontSize));
		titleLabel.setText(PPStringUtils.getLocalizedString("pugpig_title_feeds", "Choose your content"));

		feedListView.setBackgroundColor(theme.colorForKey("Feeds.List.BackgroundColor"));
		feedListView.setVerticalScrollBarEnabled(false);
		feedListView.setDelegate(this);
		feedListView.setDataSource(this);
		// "Mj" has a tall capital and a descender, so its height is a full line; rows are 1.4
		// times that, e.g. a 20 px line gives 28 px rows.
		Size fontDimentions = PPStringUtils.stringSizeWithFont("Mj", theme.fontForKey("Feeds.List.Font", textFontSize), new Size(Short.MAX_VALUE, Short.MAX_VALUE));
		cellHeight = fontDimentions.height * 1.4f;		
	}
	
	@Override
	public void viewWillAppear()
	{
		super.viewWillAppear();
        layoutSubviews();
		KGAnalyticsManager.sharedInstance().trackViewWillAppear(this);
	}

	private void layoutSubviews()
	{
		PPTheme theme = PPTheme.currentTheme();

		// The title height is measured the same way, from the label's own font, as one line.
		Size titleTextSize = PPStringUtils.stringSizeWithLabel("Mj", titleLabel, new Size(Short.MAX_VALUE, Short.MAX_VALUE));
		float titleHeight = titleTextSize.height;
		
		float bottomMargin = theme.scaleToDisplayDensity(80.f);
		float margin = cellHeight * 0.5f;
				
		// At most four rows are shown; with more feeds the table scrolls and shows its scroll bar,
		// e.g. 6 feeds at 28 px rows give a 112 px table.
		int rows = feeds.size();
		if(rows > 4)
		{
			rows = 4;
			feedListView.setVerticalScrollBarEnabled(true);
		}
		
		float tableWidth = theme.scaleToDisplayDensity(240.f);
		float tableHeight = cellHeight * rows;

		Rect f = PPViewUtils.getViewFrame(view);
		PPViewUtils.setViewFrame(backgroundImage, new Rect(0, 0, f.size.width, f.size.height));
		setBackground(Application.orientation());
		
		// The table is centred across and sits bottomMargin above the bottom: a root of 800x1200
		// with a 480-wide table, 160 margin and 112 height gives x 160, y 928.
		PPViewUtils.setViewFrame(feedListView, new Rect((f.size.width - tableWidth)/2, f.size.height - bottomMargin - tableHeight, tableWidth, tableHeight));

		// The title spans the full width and ends half a row above the table, so with 28 px rows
		// its y is 928 - 14 - titleHeight.
		PPViewUtils.setViewFrame(titleLabel, new Rect(0, PPViewUtils.getViewFrame(feedListView).origin.y - margin - titleHeight, f.size.width, titleHeight));
	}
			
	@Override
	public void didReceiveMemoryWarning()
	{
		super.didReceiveMemoryWarning();
	}
	
	//-------------------------------------------------------------------------
	// Table view delegate
	public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath)
	{
		return cellHeight;
	}
	
	public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath)
	{
		return indexPath;
	}
	
	public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath)
	{
		// The row index is used directly as the index into feeds.
		appDelegate.resetActiveEndpoint((String)((Dictionary)feeds.get(indexPath)).objectForKey("URL"));
	}
	
	@Override
	public void willRotateToInterfaceOrientation(int toInterfaceOrientation)
	{
		// The image is swapped before rotating; frames are redone after it, in
		// didRotateFromInterfaceOrientation.
		setBackground(toInterfaceOrientation);
		super.willRotateToInterfaceOrientation(toInterfaceOrientation);
	}
	
	@Override
	public void didRotateFromInterfaceOrientation(int fromOrientation)
	{
		super.didRotateFromInterfaceOrientation(fromOrientation);
		layoutSubviews();
	}
	
	private void setBackground(int orientation)
	{		
		PPTheme theme = PPTheme.currentTheme();

		// Only ORIENTATION_PORTRAIT picks the portrait key; any other value picks landscape. A
		// zero resource leaves the current image in place.
		int backgroundImageRes = theme.imageForKey((orientation == Configuration.ORIENTATION_PORTRAIT) ? "Feeds.BackgroundImage.Portrait" : "Feeds.BackgroundImage.Landscape");
		if(backgroundImageRes != 0)
			backgroundImage.setImageResource(backgroundImageRes);
	}	

	//-------------------------------------------------------------------------
	// Table view datasource
	public int tableViewNumberOfRowsInSection(TableView tableView, int section)
	{
		return feeds.size();
	}
	
	public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath)
	{
		String cellIdentifier = "FeedCell";
		
		// A new cell and label are built only when no cell is free for reuse; a reused cell's
		// label is found again by its cellLabelId tag.
		ViewGroup cell = tableView.dequeueReusableCellWithIdentifier(cellIdentifier);

		Label textLabel;
		if(cell == null)
		{
			PPTheme theme = PPTheme.currentTheme();

			cell = tableView.cellWithIdentifier(cellIdentifier);
			cell.setBackgroundColor(Color.TRANSPARENT);
			((RelativeLayout)cell).setGravity(Gravity.CENTER);

			textLabel = new Label(this);
			textLabel.setTextColor(theme.colorForKey("Feeds.List.TextColor"));
			textLabel.setFont(theme.fontForKey("Feeds.List.Font", textFontSize));
			textLabel.setGravity(Gravity.CENTER);
			textLabel.setTag(cellLabelId);
			textLabel.setMaxLines(1);
			textLabel.setEllipsize(TextUtils.TruncateAt.END);
			cell.addView(textLabel);
		}
		else
			textLabel = (Label)cell.findViewWithTag(cellLabelId);
		
		// The text is set on both paths so a reused cell shows its new row's name.
		textLabel.setText((String)((Dictionary)feeds.get(indexPath)).objectForKey("Name"));
		
		return cell;
	}
	
	public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath)
	{
		
	}	

	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();
		// Pairs with the tracking call in viewWillAppear.
		KGAnalyticsManager.sharedInstance().trackViewWillDisappear(this);
	}
}
