/*
 * Shows a horizontally scrolling row of document covers, each with an optional name label and
 * download button, and turns taps into either opening a document or starting its authorisation and
 * download. Setting the document list registers observers on each document and rebuilds all item
 * views in refresh. Every size there is derived from the view height, and items are laid out in
 * display order, which is the list reversed unless most-recent-first is set. Scroll callbacks feed
 * transformItems, which finds the focused item from the content offset, updates the optional
 * outside button, label and progress bar, and keeps cover images loaded only in a window around
 * the focus. Covers load one at a time on a background queue and are applied on the main queue,
 * and the chosen document's unique name is persisted so a rebuild can scroll back to it.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;
import java.util.Arrays;

public class DocumentPicker extends ScrollView implements AbstractDocumentPicker, ScrollViewDelegate, Control {
  
  /**
   * Receives a callback after each item's views are built in refresh, and another per item in
   * transformItem with that item's offset from the focus; it may be null.
   */
  protected DocumentPickerDelegate delegate;
  /**
   * The three outlets are optional views outside the picker that mirror the focused document; each
   * is null-checked before use, shown when documents exist and hidden when there are none.
   */
  protected Button        delegateDownloadButton; // outlet
  protected Label         delegateLabel; // outlet
  protected ProgressView  delegateProgressBar; // outlet
  protected Document      selectedDocument;
  /**
   * Private shallow copy made by setDocuments. Null means the list has not arrived yet and a
   * spinner is shown; an empty list means there is nothing to show and the blank error message is
   * used instead.
   */
  protected ArrayList     documents;
  protected boolean       mostRecentDocumentFirst;
  protected boolean       shouldShowDocumentName;
  protected boolean       shouldShowDownloadButton;
  protected boolean       shouldSnap;
  protected String        blankErrorMessage;
  protected ScrollView    scrollView;
  /**
   * These lists run in parallel in display order, with one entry per document, and are rebuilt by
   * refresh; nameLabels and downloadButtons stay null when their option is off.
   */
  protected ArrayList     coverViews;
  /**
   * Holds one KGCoverState number per item. They are compared with equals, so the value counts
   * rather than the instance.
   */
  protected ArrayList     coverImageStates;
  protected ArrayList     progressViews;
  protected ArrayList     nameLabels;
  protected ArrayList     downloadButtons;
  protected ArrayList     buttonTitles;
  /**
   * itemWidth plus interItemGap is the scroll distance between neighbouring items, so the content
   * offset x divided by it and rounded gives a display index.
   */
  protected float         itemWidth;
  protected float         interItemGap;
  /**
   * All layout maths reads this size; layoutSubviews compares it with the current size to choose
   * between a full rebuild and a horizontal shift.
   */
  protected Size          lastLayoutSize;
  /**
   * Display index of the item nearest the centre, or -1 after refresh so that the next
   * transformItems always treats the focus as changed.
   */
  protected int           focusedIdx;
  /**
   * Number of covers kept loaded around the focused item; shouldShowCoverImageForItem turns it
   * into an index window.
   */
  protected int           coverImageCacheSize;
  /**
   * True while one cover is loading, so scheduleCoverUpdates never starts a second load until the
   * first reports back on the main queue.
   */
  protected boolean       loadingCover;
  
  /**
   * Cover states, in order: not loaded, waiting for a load, being loaded, load gave no image,
   * image shown. initControl assigns the values.
   */
  protected Number KGCoverStateHidden;
  protected Number KGCoverStateQueued;
  protected Number KGCoverStateLoading;
  protected Number KGCoverStateFailed;
  protected Number KGCoverStateReady;
  
  private Control.EventManager em = new Control.EventManager(this);


  public DocumentPicker(Context context) {
    super(context);
    initControl();
  }

  public DocumentPicker(Context context, AttributeSet attrs) {
    super(context, attrs);
    initControl();
  }

  public DocumentPicker(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initControl();
  }

  public void setDelegate(DocumentPickerDelegate newDelegate) {
    delegate = newDelegate;
  }
  
  public DocumentPickerDelegate     delegate() { return delegate; }
  
  public void setDelegateDownloadButton(Button newDelegateDownloadButton) { delegateDownloadButton = newDelegateDownloadButton; }
  public Button delegateDownloadButton() { return delegateDownloadButton; }
  
  public void setDelegateLabel(Label newDelegateLabel) { delegateLabel = newDelegateLabel; }
  public Label delegateLabel() { return delegateLabel; }
  
  public void setDelegateProgressBar(ProgressView newDelegateProgressBar) { delegateProgressBar = newDelegateProgressBar; }
  public ProgressView delegateProgressBar() { return delegateProgressBar; }
  
  /**
   * The comparison is by identity. When the document is in the list, the picker scrolls to its
   * item without animation; otherwise only the field changes.
   */
  public void setSelectedDocument(Document document) {
    if (selectedDocument != document) {
      selectedDocument = document;
      for (int i=0; i < documents.size(); ++i) {
        Document d = (Document) documents.get(i);
        if (d == selectedDocument) {
          snapToIssue(documentIndexToDisplayIndex(i), false);
          break;
        }
      }
    }    
  }
  
  public Document selectedDocument() { return selectedDocument; }
  
  /**
   * Like the other option setters below, a change triggers a full rebuild only when documents
   * exist; otherwise the new value takes effect at the next refresh.
   */
  public void setMostRecentDocumentFirst(boolean mostRecentFirst) {
    if (mostRecentDocumentFirst != mostRecentFirst) {
      mostRecentDocumentFirst = mostRecentFirst;
      if (documents != null && documents.size() != 0) refresh();
    }
  }
  
  public boolean mostRecentDocumentFirst() { return mostRecentDocumentFirst; }
  
  public void setShouldShowDocumentName(boolean showDocumentName) {
    if (shouldShowDocumentName != showDocumentName) {
      shouldShowDocumentName = showDocumentName;
      if (documents != null && documents.size() != 0) refresh();
    }
  }
  
  public boolean shouldShowDocumentName() { return shouldShowDocumentName; }
  
  public void setShouldShowDownloadButton(boolean showDownloadButton) {
    if (shouldShowDownloadButton != showDownloadButton) {
      shouldShowDownloadButton = showDownloadButton;
      if (documents != null && documents.size() != 0) refresh();
    }
  }
  
  public boolean shouldShowDownloadButton() { return shouldShowDownloadButton; }
  
  public void setShouldSnap(boolean snap) {
    if (shouldSnap != snap) {
      shouldSnap = snap;
      if (documents != null && documents.size() != 0) refresh();
    }
  }
  
  public boolean shouldSnap() { return shouldSnap; }
  
  public void setBlankErrorMessage(String newBlankErrorMessage) { blankErrorMessage = newBlankErrorMessage; }
  public String blankErrorMessage() { return blankErrorMessage; }
  
  public void setDocuments(ArrayList newDocuments) {
    // Identity check: passing the same list instance again does nothing, even if its contents
    // changed. Observers come off the old documents before the field is replaced and go onto the
    // new ones, so each document is observed once.
    if (newDocuments != documents) {
      removeDownloadObservers();
      // clone copies the list but not the documents, so later edits to the caller's list do not
      // reach the picker while the documents themselves stay shared.
      documents = (newDocuments != null)?(ArrayList)newDocuments.clone():null;
      addDownloadObservers();
      refresh();
    }
  }
  
  public ArrayList      documents() { return documents; }
  void setScrollView(ScrollView newScrollView) { scrollView = newScrollView; }
  ScrollView        scrollView() { return scrollView; }
  void setCoverViews(ArrayList newCoverViews) { coverViews = newCoverViews; }
  ArrayList         coverViews() { return coverViews; }
  void setCoverImageStates(ArrayList newCoverImageStates) { coverImageStates = newCoverImageStates; }
  ArrayList         coverImageStates() { return coverImageStates; }
  void setProgressViews(ArrayList newProgressViews) { progressViews = newProgressViews; }
  ArrayList         progressViews() { return progressViews; }
  void setNameLabels(ArrayList newNameLabels) { nameLabels = newNameLabels; }
  ArrayList         nameLabels() { return nameLabels; }
  void setDownloadButtons(ArrayList newDownloadButtons) { downloadButtons = newDownloadButtons; }
  ArrayList         downloadButtons() { return downloadButtons; }
  void setButtonTitles(ArrayList newButtonTitles) { buttonTitles = newButtonTitles; }
  ArrayList         buttonTitles() { return buttonTitles; }
  void setItemWidth(float newItemWidth) { itemWidth = newItemWidth; }
  float             itemWidth() { return itemWidth; }
  void setInterItemGap(float newInterItemGap) { interItemGap = newInterItemGap; }
  float             interItemGap() { return interItemGap; }
  void setLastLayoutSize(Size newLastLayoutSize) { lastLayoutSize = newLastLayoutSize; }
  Size              lastLayoutSize() { return lastLayoutSize; }
  void setFocusedIdx(int newFocusedIdx) { focusedIdx = newFocusedIdx; }
  int               focusedIdx() { return focusedIdx; }
  void setCoverImageCacheSize(int newCoverImageCacheSize) { coverImageCacheSize = newCoverImageCacheSize; }
  int               coverImageCacheSize() { return coverImageCacheSize; }
  void setLoadingCover(boolean newLoadingCover) { loadingCover = newLoadingCover; }
  boolean           loadingCover() { return loadingCover; }
  Number            KGCoverStateHidden() { return KGCoverStateHidden; }
  Number            KGCoverStateQueued() { return KGCoverStateQueued; }
  Number            KGCoverStateLoading() { return KGCoverStateLoading; }
  Number            KGCoverStateFailed() { return KGCoverStateFailed; }
  Number            KGCoverStateReady() { return KGCoverStateReady; }
  
  /**
   * The document state is used directly as the index into buttonTitles, which initControl fills
   * with eight entries, so states 0 to 7 are valid.
   */
  public String buttonTitleForState(int state) { return (String)buttonTitles.get(state); }
  
  public void setButtonTitle(String title, int state) {
    // A null title leaves the existing title in place.
    if (title != null) buttonTitles.set(state, title);
  }
  
  /** Initialisation of the DocumentPicker **/
  
  void initControl() {
    if (this.isInEditMode()) Application.initialiseInEditModeForView(this);
    // Set button titles to localised values, indexed by document state
    setButtonTitles(new ArrayList(Arrays.asList(
      StringUtils.getLocalizedString("pugpig_button_docpicker_new",           "Download"),       // KGDocumentStateDownloadable     0   
      StringUtils.getLocalizedString("pugpig_button_docpicker_updated",       "Update"),         // KGDocumentStateUpdateAvailable  1  
      StringUtils.getLocalizedString("pugpig_button_docpicker_authorising",   "Authorising..."), // KGDocumentStateAuthorising      2  
      StringUtils.getLocalizedString("pugpig_button_docpicker_downloading",   "Downloading..."), // KGDocumentStateDownloading      3  
      StringUtils.getLocalizedString("pugpig_button_docpicker_processing",    "Unpacking..."),   // KGDocumentStateProcessing       4  
      StringUtils.getLocalizedString("pugpig_button_docpicker_downloaded",    "Read"),           // KGDocumentStateDownloaded       5  
      StringUtils.getLocalizedString("pugpig_button_docpicker_clearing",      "Resetting..."),   // KGDocumentStateClearing         6
      StringUtils.getLocalizedString("pugpig_button_docpicker_requiresauthorisation", "Buy")      // KGDocumentStateRequiresAuthorisation 7
    )));
  
    // Eleven covers means the focused one plus five on each side, since
    // shouldShowCoverImageForItem halves this with integer division.
    setCoverImageCacheSize( 11 );
    
    // These are compared with equals in updateCoverImageForItem, scheduleCoverUpdates and
    // nextQueuedItem, so only their values matter.
    KGCoverStateHidden  = new Integer( 0 );
    KGCoverStateQueued  = new Integer( 1 );
    KGCoverStateLoading = new Integer( 2 );
    KGCoverStateFailed  = new Integer( 3 );
    KGCoverStateReady   = new Integer( 4 );
    
    // Set up the scroll view
    setLastLayoutSize(new Size(getWidth(), getHeight()));
    
    // The picker is its own scroll view; scrollView simply points back to this.
    setScrollView( this );    
    scrollView.setHorizontalScrollBarEnabled(false);
    scrollView.setVerticalScrollBarEnabled(false);
    lastLayoutSize = new Size(getWidth(), getHeight());
    // Refresh the docpicker
    refresh();
    
    // Registered by method name so that a change in reachability retitles the buttons; for
    // example, an update-available document shows the downloaded title while offline.
    NetworkReachability.addObserver(this, "refreshButtons");
  }
  
  /** item selection and download- flipping pages, download button events **/
  
  void itemSelected(Object sender) {
    // Index of the centred item: an offset of 400 with item width 252 and gap 20 gives 400/272,
    // about 1.47, which rounds to 1.
    int centralIdx = Math.round(scrollView.contentOffset().x / (itemWidth + interItemGap));
    // i counts alongside j, so it is the display index of the cover being tested.
    int i=0;
    for (int j=0; j<coverViews.size(); ++j) {
      Object v = coverViews.get(j);
      if (v == sender) {
        // The position is saved before snapping or opening, so the next rebuild returns to the
        // tapped item.
        savePosition(i);
        // With snapping on, a tap on a cover that is moving or off-centre only scrolls it to the
        // centre. A tap on the settled centre cover opens it, and passing false means an
        // update-available document opens rather than updating.
        if (shouldSnap && (scrollView.isDecelerating() || scrollView.isTracking() || scrollView.isDragging() || i != centralIdx))
          snapToIssue(i, true);
        else
          primaryDocumentActionFor((Document)documents.get(displayIndexToDocumentIndex(i)), false);
        break;
      }
      ++i;
    }
  }
  
  /**
   * Each download button's list position is its display index, which is mapped back to a list
   * index. Reachability is passed as allowUpdates, so an update-available document starts updating
   * when online and opens when offline.
   */
  void downloadClicked(Object sender) {
    int i=0;
    for (int j=0; j<downloadButtons.size(); ++j) {
      Object v = downloadButtons.get(j);
      if (v == sender) {
        Document doc = (Document)documents.get(displayIndexToDocumentIndex(i));
        boolean online = NetworkReachability.isNetworkReachable();
        primaryDocumentActionFor(doc, online);
      }
      ++i;
    }
    
  }

  /** methods to add and remove observers, and to save/restore position **/
  
  @SuppressWarnings("deprecation")
  void addDownloadObservers() {
    // Each document reports changes to state, downloadProgress and coverImage to
    // observeValueForKeyPath, and the auth notification calls refreshAuthorisationStatus by name.
    // setDocuments pairs this with removeDownloadObservers on the same list.
    if (documents != null) {
      for (int j=0; j<documents.size(); ++j) {
        Document d = (Document)documents.get(j);
        d.addObserver(this, "state", 0, null);
        d.addObserver(this, "downloadProgress", 0, null);
        d.addObserver(this, "coverImage", 0, null);
      }
    }
    NotificationCenter.addObserver(this, "refreshAuthorisationStatus", "KGAuthChangeNotification", null);
  }
  
  @SuppressWarnings("deprecation")
  void removeDownloadObservers() {
    if (documents != null) {
      for (int j=0; j<documents.size(); ++j) {
        Document d = (Document)documents.get(j);
        d.removeObserver(this, "state");
        d.removeObserver(this, "downloadProgress");
        d.removeObserver(this, "coverImage");
      }
    }
    NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
  }
  
  void savePosition(int index) {
    // The index is clamped into the document range, so 7 with five documents becomes 4, then
    // mapped to a list index. A document with no unique name leaves the stored value unchanged.
    if (index >= documents.size()) index = documents.size() - 1;
    if (index < 0) index = 0;
    Document doc = (Document)documents.get(displayIndexToDocumentIndex(index));
    String name = doc.uniqueName();
    if (name != null) {
      UserDefaults settings = new UserDefaults();
      settings.setObject(name, "KGDocumentPickerSelectedDocument");
      settings.synchronize();
    }    
  }
  
  /**
   * Searches for the stored name in list order. When nothing matches, list index 0 is used, which
   * is the leftmost item when most-recent-first is on and the rightmost otherwise. The snap is not
   * animated.
   */
  void restorePosition() {
    UserDefaults settings = new UserDefaults();
    String name = settings.stringForKey("KGDocumentPickerSelectedDocument");
    int index = 0;
    int match = 0;
    for (int j=0; j<documents.size(); ++j) {
      Document d = (Document)documents.get(j);
      if (d.uniqueName().equals(name)) {
        match = index;
        break;
      }
      ++index;
    }
    snapToIssue(documentIndexToDisplayIndex(match), false);
  }
  
  /** methods refresh elements displayed on the screen: items, texts, positions and sizings **/
  
  void refresh() {
    // Reset so the transformItems run at the end of this rebuild refreshes the outside views for
    // the new items.
    setFocusedIdx( -1 );
    // After this the only children are the item containers, added in display order, which
    // transformItem relies on when it fetches a container by index.
    scrollView.removeAllViews();
    // Add item controls
    int doccount = (documents != null)?documents.size():0;
    if (doccount == 0) {
      refreshNoDocuments();
    }
    else {
      if (delegateDownloadButton != null) delegateDownloadButton.setVisibility(View.VISIBLE);
      if (delegateLabel         != null) delegateLabel.setVisibility(View.VISIBLE);
      if (delegateProgressBar   != null) delegateProgressBar.setVisibility(View.INVISIBLE);
      setCoverViews(new ArrayList(documents.size()));
      setCoverImageStates(new ArrayList(documents.size()));
      setProgressViews(new ArrayList(documents.size()));
      setNameLabels(shouldShowDocumentName?(new ArrayList(documents.size())):null);
      setDownloadButtons(shouldShowDownloadButton?(new ArrayList(documents.size())):null);
      // Example with height 400 at density 1: ygap is 5, labelHeight is max(24, 21) = 24,
      // buttonHeight is max(30, 20) = 30 and fontSize is 12.6.
      float ygap = lastLayoutSize.height * 0.0125f;
      float labelHeight = Math.max(lastLayoutSize.height * 0.06f, 21*ViewUtils.screenDensity());
      float buttonHeight = Math.max(lastLayoutSize.height * 0.075f, 20*ViewUtils.screenDensity());
      float fontSize = labelHeight * 0.525f;
      float coverHeight = lastLayoutSize.height;
      // With both name and button shown, the example cover height is 400 - 29 - 35 = 336, and its
      // width is 252 at a 3:4 ratio.
      if (shouldShowDocumentName) coverHeight -= labelHeight + ygap;
      if (shouldShowDownloadButton) coverHeight -= buttonHeight + ((shouldShowDocumentName)?ygap:ygap*2);
      float coverWidth = coverHeight * 0.75f;
      itemWidth = coverWidth;
      interItemGap = lastLayoutSize.height * 0.05f;
      float progressHeight = 10.f;
      float progressWidth = coverWidth * 0.8f;
      // The first item is inset by half the free width, so at width 600 it starts at 174 and is
      // centred when the offset is 0.
      float x = (lastLayoutSize.width - itemWidth) / 2;
      for (int i=0; i<documents.size(); ++i) {
        // Display slot i shows list index i when most-recent-first is set, and the mirrored index
        // otherwise; with five documents, slot 0 shows list index 4.
        int index = (mostRecentDocumentFirst)?i:(documents.size()-i-1);
        Document d = (Document) documents.get(index);
        float y=0.0f;
        RelativeLayout view = new RelativeLayout(getContext());
        ViewUtils.addSubview(scrollView, view, new Rect(x, 0, itemWidth, lastLayoutSize.height));
        Rect coverRect = new Rect(0, y, coverWidth, coverHeight);
        RelativeLayout cover = new RelativeLayout(getContext());
        ViewUtils.addSubview(view, cover, coverRect, 18);
        // Tags mark the parts of an item: 1 is the cover, 2 the image, 6 the spinner, 5 the
        // progress bar, 3 the name label and 4 the button. The cover code finds the image and
        // spinner by tags 2 and 6.
        cover.setTag(1);
        cover.setBackgroundColor(Color.WHITE);
        cover.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            itemSelected(view);
          }
        });
        coverViews.add( cover );
        // Every cover starts unloaded; transformItems later queues those inside the cache window.
        coverImageStates.add( KGCoverStateHidden );
        ImageView issueImage = new ImageView(getContext());
        ViewUtils.addSubview(cover, issueImage, coverRect, 18);
        issueImage.setScaleType(ImageView.ScaleType.FIT_XY);
        issueImage.setTag(2);
        ActivityIndicatorView spinner = new ActivityIndicatorView(getContext());
        ViewUtils.addSubview(cover, spinner, coverRect);
        spinner.setTag(6);

        Rect progressRect = new Rect((coverWidth-progressWidth)/2, y+coverHeight-progressHeight-coverHeight*0.1f, progressWidth, progressHeight);
        ProgressView progress = new ProgressView(getContext());
        ViewUtils.addSubview(view, progress, progressRect, 10);
        progress.setTag(5);
        // The bar is shown only in states 3 and 4, which the title table labels as downloading and
        // unpacking.
        progress.setVisibility(d.state() == 3 || d.state() == 4 ? View.VISIBLE: View.GONE);
        progressViews.add( progress );
        y += coverHeight;
        if (shouldShowDocumentName) {
          y += ygap;
          Rect labelRect = new Rect(0, y, coverWidth, labelHeight);
          Label label = new Label(getContext());
          ViewUtils.addSubview(view, label, labelRect, 10);
          label.setTag(3);
          label.setText(d.name());
          label.setTextColor(Color.WHITE);
          label.setShadowLayer(1.0f, 1.0f, 1.0f, Color.DKGRAY);
          label.setBackgroundColor(0x00000000);
          label.setGravity(Gravity.CENTER);
          label.setEllipsize(TextUtils.TruncateAt.END);
          label.setMaxLines(1);
          label.setFont(new Font("Helvetica", Typeface.BOLD, fontSize));
          nameLabels.add( label );
          y += labelHeight;
        }
        if (shouldShowDownloadButton) {
          // Without a label the gap above the button doubles, matching the amount taken off
          // coverHeight, so the button fits inside the item height.
          y += (shouldShowDocumentName)?ygap:ygap*2;
          Rect buttonRect = new Rect(coverWidth*0.2f, y, coverWidth*0.6f, buttonHeight);
          Button button = new Button(getContext());
          button.setTag(4);
          // The button is measured at exactly the rect's width and height before it is added.
          button.measure(View.MeasureSpec.EXACTLY | (int)buttonRect.size.width, View.MeasureSpec.EXACTLY | (int)buttonRect.size.height);
          button.setTextColor(Color.BLACK);
          StateListDrawable drawable = new StateListDrawable();
          drawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.DKGRAY));
          drawable.addState(new int[] { }, new ColorDrawable(Color.WHITE));
          button.setBackgroundDrawable(drawable);
          button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              downloadClicked(view);
            }
          });
          button.setTypeface(Typeface.DEFAULT_BOLD);
          button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
          button.setPadding(0, 0, 0, 0);
          ViewUtils.addSubview(view, button, buttonRect, 10);
          downloadButtons.add( button );
        }

        // The delegate can add its own views to the finished item container.
        if (delegate != null)
          delegate.documentPickerDidAddControlsForDocument(this, d, view);
        x += itemWidth + interItemGap;
      }
      // The trailing pad equals the leading one so the last item can also be centred. With three
      // example items, x reaches 174 + 3 × 272 = 990, then 1164, and the content width is 1144
      // once the final gap is removed.
      x += (lastLayoutSize.width - itemWidth) / 2;
      refreshAuthorisationStatus();
      scrollView.setContentSize(new Size(x - interItemGap, lastLayoutSize.height));
      // Scrolls back to the saved document; the non-animated snap also runs transformItems, which
      // sets the focus and queues nearby covers.
      restorePosition();
      // From here on, this picker receives its own scroll callbacks.
      super.setDelegate(this);
      transformItems();
      scrollView.invalidate();
      scrollView.requestLayout();
    }
  }

  void refreshNoDocuments() {
    // The item lists become null so that refreshAuthorisationStatus, refreshButtons and
    // nextQueuedItem, which check them for null, do nothing.
    if (delegateDownloadButton != null) delegateDownloadButton.setVisibility(View.GONE);
    if (delegateLabel         != null) delegateLabel.setVisibility(View.GONE);
    if (delegateProgressBar   != null) delegateProgressBar.setVisibility(View.INVISIBLE);
    setCoverViews(null);
    setCoverImageStates(null);
    setProgressViews(null);
    setNameLabels(null);
    setDownloadButtons(null);
    scrollView.setContentSize(new Size(getWidth(), getHeight()));
    // Display spinner
    if (documents == null) {
      // The spinner frame equals the view size, so both origin terms come to 0 and it fills the
      // view.
      ActivityIndicatorView busyView = new ActivityIndicatorView(getContext());
      Rect busyFrame = new Rect();
      busyFrame.size = new Size(getWidth(), getHeight());
      busyFrame.origin.x = (getWidth() - busyFrame.size.width) / 2.0f;
      busyFrame.origin.y = (getHeight() - busyFrame.size.height) / 2.0f;
      busyView.setStyleForColor(ViewUtils.getBackgroundColor(this));
      ViewUtils.addSubview(scrollView, busyView, busyFrame);
    }
    // Display error message
    if (documents != null && blankErrorMessage != null && blankErrorMessage.length() > 0) {
      // Example with height 400 at density 1: max(12.8, 14) gives a font size of 14.
      float fontSize = Math.max(0.032f * lastLayoutSize.height, 14.f*ViewUtils.screenDensity());
      // Black with alpha 63 out of 255, roughly a quarter opaque.
      int errorColor = Color.argb(63, 0, 0, 0);
      Font errorFont = new Font("Helvetica", Typeface.BOLD, fontSize);
      String errorMessage = blankErrorMessage;
      // Sizing
      float errorBorder = fontSize;
      // The message is measured inside a square whose side is the view height, padded by one font
      // size on each side, then centred in the view.
      Size errorSize = new Size(lastLayoutSize.height, lastLayoutSize.height);
      errorSize = StringUtils.stringSizeWithFont(errorMessage, errorFont, errorSize);
      Rect errorFrame = new Rect();
      errorFrame.size.width = errorSize.width + 2.0f * errorBorder;
      errorFrame.size.height = errorSize.height + 2.0f * errorBorder;
      errorFrame.origin.x = (lastLayoutSize.width - errorFrame.size.width) / 2.0f;
      errorFrame.origin.y = (lastLayoutSize.height - errorFrame.size.height) / 2.0f;
      RelativeLayout errorBackground = new RelativeLayout(getContext());
      ViewUtils.addSubview(scrollView, errorBackground, errorFrame);
      errorBackground.setBackgroundColor(errorColor);
      ViewUtils.setCornerRadius(errorBackground, fontSize/2.0f);
      Label errorLabel = new Label(getContext());
      ViewUtils.addSubview(errorBackground, errorLabel, new Rect(errorBorder, errorBorder, errorSize.width, errorSize.height), 18);
      errorLabel.setText(errorMessage);
      errorLabel.setBackgroundColor(0x00000000);
      errorLabel.setTextColor(Color.WHITE);
      errorLabel.setShadowLayer(1.0f, 1.0f, 1.0f, Color.DKGRAY);
      errorLabel.setGravity(Gravity.CENTER);
      errorLabel.setEllipsize(TextUtils.TruncateAt.END);
      errorLabel.setMaxLines(10);
      errorLabel.setFont(errorFont);

      scrollView.invalidate();
    }
  }
  
  void refreshAuthorisationStatus() {
    // Walks the list in list order and fetches each button by display index. The outside button
    // follows the focused display index, mapped back to a list index.
    if (downloadButtons != null) {
      int i=0;
      for (int j=0; j<documents.size(); ++j) {
        Document d = (Document)documents.get(j);
        Button download = (Button)downloadButtons.get(documentIndexToDisplayIndex(i));
        refreshButton(download, d);
        ++i;
      }
    }
    if (delegateDownloadButton != null && focusedIdx >= 0 && focusedIdx < documents.size()) {
      Document doc = (Document)documents.get((mostRecentDocumentFirst) ? focusedIdx : (documents.size() - focusedIdx - 1));
      refreshButton(delegateDownloadButton, doc);
    }
  }
  
  void snapToClosestIssue() {
    // Negative offsets clamp to 0. The rounded index is saved and then snapped to, with animation.
    if (shouldSnap == true && documents != null && documents.size() != 0) {
      float x = scrollView.contentOffset().x;
      if (x < 0) x = 0;
      int closestIssue = Math.round(x / (itemWidth + interItemGap));
      savePosition(closestIssue);
      snapToIssue(closestIssue, true);
    }
  }
  
  void snapToIssue(int issue, boolean animated) {
    // The index is clamped into the cover range. When the offset is already at the target,
    // animation is dropped, and every non-animated snap calls transformItems directly.
    if (issue >= coverViews.size()) issue = coverViews.size() - 1;
    if (issue < 0) issue = 0;
    float newX = issue * (itemWidth + interItemGap);
    if (newX == scrollView.contentOffset().x) animated = false;
    scrollView.setContentOffset(new Point(newX, 0.0f), animated);
    if (animated == false) transformItems();
  }
  
  void primaryDocumentActionFor(Document doc, boolean allowUpdates) {
    // Cache status is refreshed before the state is read. State 5 always opens the document, state
    // 1 opens it only when allowUpdates is false, and every other state starts
    // authoriseAndDownload. Opening also scrolls to the document and fires control event 2 to the
    // registered targets.
    doc.checkCacheStatus();
    // state 5: downloaded, state 1: update available
    boolean view = (doc.state() == 5);
    if (allowUpdates == false && doc.state() == 1) view = true;
    if (view == true) {
      setSelectedDocument(doc);
      sendActionsForControlEvents(2);
    }
    else
      doc.authoriseAndDownload();
  }
  
  void transformItems() {
    // The focus is the rounded offset in item units. The outside views refresh only when the focus
    // changes, but every item is transformed on each call with a fractional offset: at x = 1.25,
    // item 0 gets -1.25 and item 2 gets 0.75.
    if (documents != null && documents.size() != 0) {
      float x = scrollView.contentOffset().x;
      x /= (itemWidth + interItemGap);
      int idx = Math.round(x);
      if (idx != focusedIdx) {
        setFocusedIdx( idx );
        // The rounded index can fall outside the list, for example during overscroll, so it is
        // range-checked before use.
        if (focusedIdx >= 0 && focusedIdx < documents.size()) {
          Document doc = (Document)documents.get((mostRecentDocumentFirst) ? idx : (documents.size() - idx - 1));
          if (delegateDownloadButton != null) refreshButton(delegateDownloadButton, doc);
          if (delegateProgressBar != null) {
            delegateProgressBar.setVisibility((doc.state() == 3 || doc.state() == 4) ? View.VISIBLE: View.INVISIBLE);
            delegateProgressBar.setProgress(doc.downloadProgress());
          }
          if (delegateLabel != null) {
            delegateLabel.setText(doc.name());
          }
        }
      }
      for (int i=0; i<coverViews.size(); ++i) transformItem(i, i-x);
    }
  }
  
  void transformItem(int idx, float offset) {
    // Update the item's cover image if required
    updateCoverImageForItem(idx);
    // Lets the delegate reshape each container according to its offset. The container index equals
    // the display index because refresh adds only item containers, in order.
    if (delegate != null) {
      Document doc = (Document)documents.get((mostRecentDocumentFirst) ? idx : (documents.size() - idx - 1));
      View view = scrollView.subviewAtIndex(idx);
      delegate.documentPickerWillRenderDocument(this, doc, view, offset);
      view.requestLayout();
      this.requestLayout();
    }
  }
  
  void updateCoverImageForItem(int idx) {
    // Inside the window an unloaded cover becomes queued, shows its spinner and starts the loader,
    // while other states are left alone. Outside the window any loaded or pending cover returns to
    // unloaded and drops its bitmap, so at most a window's worth of images is held.
    View cover = (View)coverViews.get(idx);
    Number coverState = (Number)coverImageStates.get(idx);
    if (shouldShowCoverImageForItem(idx) == true) {
      if (coverState.equals(KGCoverStateHidden)) {
        coverImageStates.set(idx, KGCoverStateQueued);
        cover.findViewWithTag(6).setVisibility(View.VISIBLE);
        scheduleCoverUpdates();
      }
    }
    else if (!coverState.equals(KGCoverStateHidden)) {
      coverImageStates.set(idx, KGCoverStateHidden);
      cover.findViewWithTag(6).setVisibility(View.GONE);
      ImageView issueImage = (ImageView)cover.findViewWithTag(2);
      issueImage.setImageBitmap(null);
    }
  }
  
  boolean shouldShowCoverImageForItem(int idx) {
    // Examples with size 11, so halfCache is 5: focus 3 gives 0 to 10, focus 8 gives 3 to 13, and
    // focus 17 out of 20 items (at least 14) gives 9 to 19.
    int lowLim, upLim;
    int halfCache = coverImageCacheSize / 2;
    if (focusedIdx <= halfCache) {
      lowLim = 0;
      upLim = coverImageCacheSize - 1;
    }
    else if (focusedIdx >= coverViews.size() - halfCache - 1) {
      lowLim = coverViews.size() - coverImageCacheSize;
      upLim = coverViews.size() - 1;
    }
    else {
      lowLim = focusedIdx - halfCache;
      upLim = focusedIdx + halfCache;
    }
    return (lowLim <= idx && idx <= upLim);
  }
  
  void scheduleCoverUpdates() {
    // Starts at most one load. The state is set to loading before posting, and the cover size is
    // read on the main thread. In the background the image is fetched and shrunk only if needed.
    // On the main queue the document is found again by indexOf, because the list may have been
    // rebuilt meanwhile.
    if (!loadingCover) {
      final int idx = nextQueuedItem();
      if (idx != -1) {
        coverImageStates.set(idx, KGCoverStateLoading); // so that we don't update it again later
        setLoadingCover( true );
        final Document doc = (Document)documents.get((mostRecentDocumentFirst) ? idx : (documents.size() - idx - 1));
        final Size coverSize = new Size(((View)coverViews.get(idx)).getWidth(), ((View)coverViews.get(idx)).getHeight());
        final DocumentPicker picker = this;
        Dispatch.globalQueue(0).post(new Runnable() {
          public void run() {
            Bitmap image = doc.coverImage();
            if (image != null && shouldScaleImage(image, coverSize) == true) {
              image = BitmapUtils.createScaledBitmap(image, coverSize);
            }
            final Bitmap finalImage = image;
            Dispatch.mainQueue().post(new Runnable() {
              public void run() {
                if (documents != null) {
                  int docIdx = documents.indexOf(doc);
                  if (docIdx != -1) {
                    int displayIdx = documentIndexToDisplayIndex(docIdx);
                    Number coverState = (Number)coverImageStates.get(displayIdx);
                    // Applies the result only if the cover is still loading; a cover hidden or
                    // rebuilt in the meantime discards the image. A null image marks the cover
                    // failed.
                    if (coverState.equals(KGCoverStateLoading)) {
                      if (finalImage != null) {
                        View cover = (View)coverViews.get(displayIdx);
                        ImageView issueImage = (ImageView)cover.findViewWithTag(2);
                        issueImage.setImageBitmap(finalImage);
                        cover.findViewWithTag(6).setVisibility(View.GONE);
                        coverImageStates.set(displayIdx, KGCoverStateReady);
                      }
                      else
                        coverImageStates.set(displayIdx, KGCoverStateFailed);
                    }
                  }
                }
                // Clearing the flag and scheduling again continues the chain until nextQueuedItem
                // finds nothing queued or failed.
                setLoadingCover( false );
                Dispatch.performSelectorAfterDelay(picker, "scheduleCoverUpdates", null, 0.0);
              }
            });
          }
        });
      }
    }
  }
  
  /**
   * Scales only when the image is larger in both dimensions: 600×800 into 252×336 is scaled,
   * 200×900 is not.
   */
  boolean shouldScaleImage(Bitmap image, Size size) {  
    return image.getWidth() > size.width && image.getHeight() > size.height;
  }
  
  private int displayIndexToDocumentIndex(int displayIndex) {
    // The mapping is its own inverse: with five documents in reversed order, 0 and 4 swap, 1 and 3
    // swap, and 2 stays. An empty list gives 0.
    return documents.size() != 0 ? (mostRecentDocumentFirst?displayIndex:(documents.size() - 1 - displayIndex)) : 0;
  }

  private int documentIndexToDisplayIndex(int documentIndex) {
    return documents.size() != 0 ? (mostRecentDocumentFirst?documentIndex:(documents.size() - 1 - documentIndex)) : 0;
  }

  /*
   * Rebuilds the empty-state views so the busy spinner matches the new background colour
   */
  @Override
  public void setBackgroundColor(int backgroundColor) {
    super.setBackgroundColor(backgroundColor);
    // With documents null the empty state shows a spinner styled from the background colour, so it
    // is rebuilt in place of the old one.
    if (documents == null) refresh();
  }

  private void refreshButton(Button button, Document doc){
    String title = "";
    boolean offline = !NetworkReachability.isNetworkReachable();
    // The states 6, 3, 4 and 2 show their own titles with the button disabled. The order of the
    // checks matters: a downloaded document shows the read title even when it needs authorisation.
    if (doc.state() == 6) {
      title = buttonTitleForState(doc.state());
      button.setEnabled(false);
    }
    else if (doc.state() == 3) {
      title = buttonTitleForState(doc.state());
      button.setEnabled(false);
    }
    else if (doc.state() == 4) {
      title = buttonTitleForState(doc.state());
      button.setEnabled(false);
    }
    else if (doc.state() == 2) {
      title = buttonTitleForState(doc.state());
      button.setEnabled(false);
    }
    else if (doc.state() == 5 || (doc.state() == 1 && offline == true)) {
      title = buttonTitleForState(5);
      button.setEnabled(true);
    }
    else if (doc.requiresAuthorisation() && !doc.isPurchased()) {
      title = buttonTitleForState(7);
      button.setEnabled(true);
    }
    else if (doc.state() == 1) {
      title = buttonTitleForState(doc.state());
      button.setEnabled(true);
    }
    else if (doc.state() == 0) {
      title = buttonTitleForState(doc.state());
      button.setEnabled(true);
    }
    // Any state not matched above leaves the title empty and the enabled flag as it was.
    button.setText(title);
  }

  private void refreshButtons() {
    // Called by name through the NetworkReachability registration; it retitles every item button
    // and the outside button for the focused document.
    if (downloadButtons != null) {
      int i=0;
      for (int j=0; j<documents.size(); ++j) {
        Document d = (Document)documents.get(j);
        Button download = (Button)downloadButtons.get(documentIndexToDisplayIndex(i));
        refreshButton(download, d);
        ++i;
      }
    }
    if (delegateDownloadButton != null && focusedIdx >= 0 && focusedIdx < documents.size()) {
      Document doc = (Document)documents.get((mostRecentDocumentFirst) ? focusedIdx : (documents.size() - focusedIdx - 1));
      refreshButton(delegateDownloadButton, doc);
    }
  }


  private void refreshProgressForDocument(Document doc) {
    // Updates the item of the changed document, then the outside views from the focused document,
    // which may be a different one.
    int i = 0;
    for (int j=0; j<documents.size(); ++j) {
      Document d = (Document)documents.get(j);
      if (d == doc) {
        ProgressView progress = (ProgressView)progressViews.get(documentIndexToDisplayIndex(i));
        progress.setVisibility((d.state() == 3 || d.state() == 4) ? View.VISIBLE: View.GONE);
        progress.setProgress(d.downloadProgress());
        if (downloadButtons != null) {
          Button download = (Button)downloadButtons.get(documentIndexToDisplayIndex(i));
          refreshButton(download, d);
        }
      }
      ++i;
    }
    if ((delegateDownloadButton != null || delegateProgressBar != null) && focusedIdx >= 0 && focusedIdx < documents.size()) {
      Document doc2 = (Document)documents.get((mostRecentDocumentFirst) ? focusedIdx : (documents.size() - focusedIdx - 1));
      if (delegateProgressBar != null) {
        delegateProgressBar.setVisibility((doc2.state() == 3 || doc2.state() == 4) ? View.VISIBLE: View.INVISIBLE);
        delegateProgressBar.setProgress(doc2.downloadProgress());
      }
      if (delegateDownloadButton != null) refreshButton(delegateDownloadButton, doc2);
    }
  }

  private void refreshCoverImageForDocument(Document doc) {
    // Drops the old bitmap and marks the cover unloaded; transformItems then queues it again if it
    // is inside the window, so the new image is loaded.
    int docIdx = documents.indexOf(doc);
    if (docIdx != -1) {
      int idx = documentIndexToDisplayIndex(docIdx);
      View cover = (View)coverViews.get(idx);
      ImageView issueImage = (ImageView)cover.findViewWithTag(2);
      issueImage.setImageBitmap(null);
      coverImageStates.set(idx, KGCoverStateHidden);
      cover.findViewWithTag(6).setVisibility(View.GONE);
      transformItems();
    }
  }

  public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
    // A cover change reloads that cover; state and downloadProgress changes share the progress and
    // button path.
    if (keyPath.equals("coverImage")) {
      refreshCoverImageForDocument((Document)object);
    }
    else {
      refreshProgressForDocument((Document)object);
    }
  }

  @Override
  public void layoutSubviews() {
    super.layoutSubviews();
    if (lastLayoutSize.equals(new Size(getWidth(), getHeight())) == false) {
      Point coffset = scrollView.contentOffset();
      // diff is 0 when the previous width was 0, as on first layout.
      float diff = (lastLayoutSize.width != 0.0f) ? getWidth() - lastLayoutSize.width : 0.0f;
      boolean heightChanged = getHeight() != lastLayoutSize.height;
      lastLayoutSize = new Size(getWidth(), getHeight());
      // All item sizes derive from the height, so a height change needs a full rebuild.
      if (heightChanged) {
        refresh();
      }
      else {
        ArrayList subviewList = scrollView.subviews();
        for (int j=0; j<subviewList.size(); ++j) {
          View v = (View)subviewList.get(j);
          Rect frame = ViewUtils.getViewFrame(v);
          // Example: width 600 to 700 gives a diff of 100, so each item moves 50 right and the
          // content grows by 100, keeping the items centred with equal padding.
          frame.origin.x += diff / 2.0f;
          ViewUtils.setViewFrame(v, frame);
          v.requestLayout();
          v.invalidate();
        }
        Size contentSize = scrollView.contentSize();
        scrollView.setContentSize(new Size(contentSize.width + diff, contentSize.height));
        // The saved offset is restored after the content size changes, so the same item stays in
        // focus.
        scrollView.setContentOffset(coffset);
        scrollView.requestLayout();
        scrollView.invalidate();
      }
    }
  }

  @Override
  public void scrollViewWillBeginDragging(ScrollView sender) {
  }

  @Override
  public void scrollViewDidEndDragging(ScrollView sender, boolean decelerate) {
    // Without deceleration the picker snaps at once; otherwise it waits for
    // scrollViewDidEndDecelerating.
    if (decelerate == false) snapToClosestIssue();
  }

  @Override
  public void scrollViewDidScroll(ScrollView sender) {
    transformItems();
  }

  @Override
  public void scrollViewWillBeginDecelerating(ScrollView sender) {
  }

  @Override
  public void scrollViewDidEndDecelerating(ScrollView sender) {
    snapToClosestIssue();
  }

  private int nextQueuedItem(){
    // Checks the focus, then one to the left, one to the right, and so on out to ten on each side,
    // 21 positions in all. When none is queued, the first failed cover anywhere is retried.
    // Returns -1 when there is nothing to load or no items exist.
    int nextQueuedIdx = -1;
    if (coverImageStates != null) {
      int idx = focusedIdx;
      // search outwards from the focused item, alternating right and left
      for (int i=2; i<=coverImageCacheSize*2; ++i) {
        if (idx >= 0 && idx < coverImageStates.size() && coverImageStates.get(idx).equals(KGCoverStateQueued)) {
          nextQueuedIdx = idx;
          break;
        }
        else
          idx = focusedIdx + ((i % 2 != 0) ? 1 : -1) * (i / 2);
      }
      if (nextQueuedIdx == -1) nextQueuedIdx = coverImageStates.indexOf(KGCoverStateFailed);
    }
    return nextQueuedIdx;
  }

  @Override
  public void addActionForControlEvents(Object target, String action, int controlEvents) {
    // Target and action registration, and dispatch, are all handled by the EventManager built for
    // this picker.
    em.addActionForControlEvents(target, action, controlEvents);
  }

  @Override
  public void removeActionForControlEvents(Object target, String action, int controlEvents) {
    em.removeActionForControlEvents(target, action, controlEvents);
  }

  @Override
  public void sendActionsForControlEvents(int controlEvents) {
    em.sendActionsForControlEvents(controlEvents, this);
  }

  /**
   * Same dispatch as above, but reports the given sender instead of the picker.
   */
  public void sendActionsForControlEvent(int controlEvents, Object sender) {
    em.sendActionsForControlEvents(controlEvents, sender);
  }

}
