package com.altero.pugpig.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ImageViewController extends StandardViewController implements ScrollViewDelegate
{
	protected Label captionLabel;
	protected Label copyrightLabel;
	protected boolean captionOverlaysImage;
	
	protected int backgroundColor;
	protected boolean showsPositionIndicator;	

	protected ArrayList imageURLs;
	protected ArrayList captions;
	protected ArrayList copyrights;
	/**
	 * Index into the three lists of the figure in the centre.
	 */
	protected int page;

	/**
	 * While true, scrolling does not change page and positionViewsForPage does not reorder the
	 * three views.
	 */
	protected boolean rotating;
	/**
	 * Keeps dismissAction from closing the controller more than once.
	 */
	protected boolean dismissing;
	protected ScrollView scrollView;
	protected ImageViewInstance leftView;
	protected ImageViewInstance centerView;
	protected ImageViewInstance rightView;
	
	public Object initWithPagedDocControl(PagedDocControl pagedDocControl, String imageID)
	{
		if((this != null))
		{			
			// Must run first, since it creates the lists the loop below appends to.
			initControllerDefaults();

			setPage(0);
	
			// The ID is escaped so it stays inside the quoted script string; a null or empty
			// result means the figure has no group.
			String group = pagedDocControl.stringByEvaluatingScript(String.format("document.getElementById('%s').getAttribute('data-image-group')", escapeForScriptString(imageID)));
	
			ArrayList groupImageIds;
			if (group != null && group.length() > 0)
			{
	// Get list of images and find index of the supplied one
	
					String query = String.format("function getFigureGroup() {" +
													"  var figs = document.querySelectorAll('figure[data-image-group=\\'%s\\']');" +
													"  var groupFigIds = '';" +
													"  for (var i = 0; i < figs.length; i++) {" +
												   "    if (i != 0) groupFigIds += ' ';" +
													"    groupFigIds += figs[i].id;" +
													"  }" +
													"  return groupFigIds;" + 
												 "}" +
												 "getFigureGroup();",
												 escapeForScriptString(group.replace("\\", "\\\\").replace("'", "\\'")));
	
					String imageIDs  = pagedDocControl.stringByEvaluatingScript(query);
					// IDs come back joined by single spaces and are split back into a list.
					groupImageIds = StringUtils.componentsSeparatedByString(imageIDs," ");
			}
			else
			{
				// Without a group, only the supplied figure is shown.
				groupImageIds = new ArrayList(Arrays.asList(new String[] {imageID}));
			}
			
			// The page counts only the figures kept so far, as figures without an image URL are
			// dropped.
			for( int i=0; i<groupImageIds.size(); i++)
			{		
					String nextImageID = (String)groupImageIds.get(i);
					if (nextImageID.equals(imageID))
					{
							// E.g. IDs f1 f2 f3 where f1 has no image: choosing f3 gives page 1.
							setPage(imageURLs.size());
					}
	
					String scriptImageID = escapeForScriptString(nextImageID);
					// Each script returns '' when the element has no matching child, so a figure
					// without an img gives an empty URL.
					String imageURL = pagedDocControl.stringByEvaluatingScript(String.format("var els = document.getElementById('%s').getElementsByTagName('img'); els.length ? els[0].src : ''", scriptImageID));
	
					String caption = pagedDocControl.stringByEvaluatingScript(
							String.format("var els = document.getElementById('%s').getElementsByTagName('figcaption');" +
										  " els.length ? els[0].innerText : ''", scriptImageID));
	
					String copyright = pagedDocControl.stringByEvaluatingScript(
					String.format("var els = document.getElementById('%s').getElementsByClassName('copyright'); els.length ? els[0].innerText : ''", scriptImageID));
					
					// Figures without an image URL are skipped for all three lists, which keeps
					// them the same length.
					if(imageURL != null && imageURL.length() != 0)
					{
						imageURLs.add(imageURL);
						captions.add(caption.trim());
						copyrights.add(copyright.trim());
					}
	
			}
		}
		
		return this;
	}
	
	private static String escapeForScriptString(String value)
	{
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == '-' || c == '_' || c == '.')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int)c));
		}
		return sb.toString();
	}

	private void setCaptionLabel(Label newCaptionLabel)
	{
		captionLabel = newCaptionLabel;
	}
	
	public Label captionLabel()
	{
		return captionLabel;
	}

	private void setCopyrightLabel(Label newCopyrightLabel)
	{
		copyrightLabel = newCopyrightLabel;
	}
	
	public Label copyrightLabel()
	{
		return copyrightLabel;
	}
	
	public void setCaptionEdgeInsets(EdgeInsets captionEdgeInsets)
	{
		captionLabel.setEdgeInsets(captionEdgeInsets);
	}
	
	public EdgeInsets captionEdgeInsets()
	{	
		return captionLabel.getEdgeInsets();
	}

	public void setCopyrightEdgeInsets(EdgeInsets copyrightEdgeInsets)
	{
		copyrightLabel.setEdgeInsets(copyrightEdgeInsets);
	}
	
	public EdgeInsets copyrightEdgeInsets()
	{	
		return copyrightLabel.getEdgeInsets();
	}
	
	public void setCaptionOverlaysImage(boolean newCaptionOverlaysImage)
	{
	    captionOverlaysImage = newCaptionOverlaysImage;
	}
	
	public boolean captionOverlaysImage()
	{
		return captionOverlaysImage;
	}
	
	public void setShowsPositionIndicator(boolean newShowsPositionIndicator)
	{
		showsPositionIndicator = newShowsPositionIndicator;
	}
	
	public boolean showsPositionIndicator()
	{
		return showsPositionIndicator;
	}
	
	public void setBackgroundColor(int newBackgroundColor)
	{
		backgroundColor = newBackgroundColor;
	}
	
	public int backgroundColor()
	{	
		return backgroundColor;
	}
		
	private void setImageURLs(ArrayList newImageURLs)
	{	
		imageURLs = newImageURLs;
	}
	
	private ArrayList imageURLs()
	{
		return imageURLs;
	}

	private void setCaptions(ArrayList newCaptions)
	{	
		captions = newCaptions;
	}
	
	private ArrayList captions()
	{
		return captions;
	}

	private void setCopyrights(ArrayList newCopyrights)
	{	
		copyrights = newCopyrights;
	}
	
	private ArrayList copyrights()
	{
		return copyrights;
	}

	private void setPage(int newPage)
	{
		page = newPage;
	}
	
	private int page()
	{
		return page;
	}

	private void setRotating(boolean newRotating)
	{	
		rotating = newRotating;
	}
	
	private boolean rotating()
	{
		return rotating;
	}

	private void setDismissing(boolean newDismissing)
	{
		dismissing = newDismissing;
	}
	
	private boolean dismissing()
	{	
		return dismissing;
	}

	private void setScrollView(ScrollView newScrollView)
	{
		scrollView = newScrollView;
	}	
	
	private ScrollView scrollView()
	{	
		return scrollView;
	}

	private void setLeftView(ImageViewInstance newLeftView)
	{
		leftView = newLeftView;
	}
	
	private ImageViewInstance leftView()
	{	
		return leftView;
	}

	private void setCenterView(ImageViewInstance newCenterView)
	{
		centerView = newCenterView;
	}
	
	private ImageViewInstance centerView()
	{	
		return centerView;
	}

	private void setRightView(ImageViewInstance newRightView)
	{
		rightView = newRightView;
	}
	
	private ImageViewInstance rightView()
	{	
		return rightView;
	}

	private void initControllerDefaults()
	{
		setImageURLs(new ArrayList(32));
		setCaptions(new ArrayList(32));
		setCopyrights(new ArrayList(32));
		
		setCaptionLabel(new Label(getContext()));
		// Font sizes are scaled by the screen density.
		captionLabel().setFont(new Font("Georgia", Typeface.ITALIC, ViewUtils.screenDensity()*16));
		captionLabel().setBackgroundColor(Color.argb(191, 0, 0, 0));
		captionLabel().setTextColor(0xffffffff);
		captionLabel().setMaxLines(0);
		captionLabel().setEllipsize(TextUtils.TruncateAt.END);

		setCopyrightLabel(new Label(getContext()));
		copyrightLabel().setFont(new Font("Helvetica", Typeface.NORMAL, ViewUtils.screenDensity()*12));
		copyrightLabel().setBackgroundColor(0x00000000);
		copyrightLabel().setTextColor(0xffffffff);
		copyrightLabel().setShadowLayer(1.0f, 1.0f, 1.0f, 0xff000000);
		copyrightLabel().setMaxLines(1);
		copyrightLabel().setEllipsize(TextUtils.TruncateAt.END);
		copyrightLabel().setRotation(90.f);
		
		// These setters pass straight to the labels, so they must come after the labels are
		// created.
		setCaptionEdgeInsets(new EdgeInsets(10, 10, 10, 10));
		setCopyrightEdgeInsets(new EdgeInsets(5, 10, 5, 10));
		
		setCaptionOverlaysImage(true);
		setBackgroundColor(0xff000000);
		setShowsPositionIndicator(true);
	}	

	private void layoutToFrame(Rect frame)
	{
		// One frame width per image, e.g. 3 images at 1080 px wide give 3240 px of content.
		scrollView.setContentSize(new Size(frame.size.width*imageURLs.size(), frame.size.height));
		
		// Setting every page to -1 makes positionView reload and reframe all three views for the
		// new size, since it only does that work when the page differs.
		leftView.setPageNumber(-1);
		centerView.setPageNumber(-1);
		rightView.setPageNumber(-1);		
		
		positionViewsForPage(page);					
	}

	private void positionViewsForPage(int pageNumber)
	{
		ImageViewInstance imageView;
		int        relpane;

		ImageViewInstance viewInstances[] = new ImageViewInstance[] { leftView, centerView, rightView };
		
		if(!rotating)
		{			
			// Reorder the three views so each one that already shows a needed page keeps it
			for (int i=0; i<3; i++)
			{			
				// Slot i wants page pageNumber-1, pageNumber or pageNumber+1.
				relpane    = pageNumber + i - 1;
				imageView = viewInstances[i];
				for(int j=0; j<3; j++)
				{
					ImageViewInstance thisImageView  = viewInstances[j];
					// From page 4 to 5 with views on 3, 4, 5: the swaps give left 4 and centre 5,
					// and the view that held 3 becomes the right view and is loaded with 6.
					if (i != j && thisImageView.pageNumber() == relpane)
					{
						viewInstances[i] = thisImageView;
						viewInstances[j] = imageView;
						break;
					}
				}
			}		

			leftView = viewInstances[0]; 
			centerView = viewInstances[1];
			rightView = viewInstances[2];
		}

		// The centre view is placed first, so the visible image is loaded before its neighbours.
		positionView(centerView, pageNumber);
		positionView(leftView, pageNumber - 1);
		positionView(rightView, pageNumber + 1);		
	}
	
	private void positionView(ImageViewInstance view, int pageNumber)
	{			
		byte[] imageData;
		Rect                 frame;

		// Pages outside the list, such as -1 on the first image, are hidden.
		if ((pageNumber >= 0) && (pageNumber < imageURLs.size()))
		{
			if (view.pageNumber() != pageNumber)
			{
				view.setPageNumber(pageNumber);
				view.setCaption((String)captions.get(pageNumber));

				view.setCopyright((String)copyrights.get(pageNumber));
	
				// The image bytes are fetched and decoded right here, each time a view takes a new
				// page.
				imageData = DataUtils.dataWithContentsOfURL(URLUtils.URLWithString((String)imageURLs.get(pageNumber)));
				view.setImage(BitmapUtils.decodeByteArray(imageData));
				
				frame = new Rect(scrollView.getLeft(), scrollView.getTop(), scrollView.getWidth(), scrollView.getHeight());
				// Each page sits one scroll view width further right, e.g. page 2 at 1080 px width
				// starts at 2160 px past the scroll view's left.
				frame.origin.x += pageNumber * frame.size.width;
				ViewUtils.setViewFrame(view, frame);

				view.refresh();
			}
			else if (view.image() != null)
			{
				view.setVisibility(View.VISIBLE);
			}			
		}
		else
		{
			view.setVisibility(View.GONE);
		}
	}
	
	public void viewDidLoad()
	{
		super.viewDidLoad();
		
		int numberOfPages;
		
		view().setBackgroundColor(backgroundColor);
	
		scrollView = new ScrollView(getContext());
		scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		scrollView.setBackgroundColor(backgroundColor);
		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setPagingEnabled(true);
		scrollView.setDelegate(this);
		
		// Read from imageURLs, so initWithPagedDocControl must have run before the view loads.
		numberOfPages = imageURLs.size();
		
		setLeftView((ImageViewInstance)new ImageViewInstance(getContext()).initWithController(this, numberOfPages));
		setCenterView((ImageViewInstance)new ImageViewInstance(getContext()).initWithController(this, numberOfPages));
		setRightView((ImageViewInstance)new ImageViewInstance(getContext()).initWithController(this, numberOfPages));
		
		view().addView(scrollView);		
		scrollView.addView(leftView);
		scrollView.addView(centerView);
		scrollView.addView(rightView);

		// Only a single tap that is not part of a double tap closes the viewer.
		scrollView.addGestureListener(new GestureDetector.SimpleOnGestureListener() {
		    @Override
		    public boolean onSingleTapConfirmed(MotionEvent e) {
		    	dismissAction(null);
		    	return true;
		    }
		});
	}

	public void viewDidUnload()
	{
		setScrollView(null);
		setLeftView(null);
		setCenterView(null);
		setRightView(null);
		super.viewDidUnload();
	}

	public void viewWillAppear() {
		super.viewWillAppear();
		// Lay out after a short delay
		view().postDelayed(new Runnable() {
		    public void run() {
		        layoutToFrame(new Rect(0, 0, view().getWidth(), view().getHeight()));
				scrollView.setContentOffset(new Point(page*scrollView.getWidth(), 0), false);
		    }
		}, 50);
	}

	public void viewDidAppear()
	{
		super.viewDidAppear();
		setRotating(false);
	}

	public void didReceiveMemoryWarning()
	{
		super.didReceiveMemoryWarning();
	}

	protected void willRotateToInterfaceOrientation(int toInterfaceOrientation, float duration)
	{
		
	}

	protected void willAnimateRotationToInterfaceOrientation(int toInterfaceOrientation, float duration)
	{
		
	}	
	
	public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation)
	{
		// Content is resized and the offset is worked out again from page at the new width, so the
		// same image stays in view.
		layoutToFrame(new Rect(0, 0, view().getWidth(), view().getHeight()));
		scrollView.setContentOffset(new Point(page*scrollView.getWidth(), 0), false);
		setRotating(false);
	}

	public void scrollViewWillBeginDragging(ScrollView scrollView)	
	{

	}

	public void scrollViewDidScroll(ScrollView sender)
	{
		if(!rotating)
		{
			// Offset over width, rounded: 2700 px at 1080 px width is 2.5, which gives page 3.
			setPage(Math.round(scrollView.contentOffset().x / scrollView.getWidth()));
			positionViewsForPage(page);			
		}
	}

	private void dismissAction(Object sender)
	{
		if(!dismissing)
		{
			setDismissing(true);
			dismissViewController();
		}
	}
	
	public void scrollViewDidEndDragging(ScrollView scrollView, boolean willDecelerate)
	{
		
	}

	public void scrollViewWillBeginDecelerating(ScrollView sender)
	{
		
	}

	public void scrollViewDidEndDecelerating(ScrollView scrollView)
	{
    
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)  {
        switch (item.getItemId()) {
            // Every menu item is reported as handled, but only home closes the viewer.
            case android.R.id.home:
            	dismissViewController();
                break;
        }
        return true;
    }
  
}
