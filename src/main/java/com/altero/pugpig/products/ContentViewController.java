/*
 * Drives the reading screen for one document: a paged document view with a table-of-contents
 * drawer, a toolbar, search and audio popovers and a paywall overlay. `init` runs `setup` to pick
 * the app delegate and build the table-of-contents provider, and `viewDidLoad` then builds the
 * views. It uses a cover pager with a thumbnail strip when continuous publishing is on, and a
 * synopsis pager with an actions view otherwise. `addObservers` registers key-path, notification
 * and control-event callbacks by method name, and `observeValueForKeyPath` turns page, mode,
 * document-state and playback changes into toolbar, contents-selection, paywall and analytics
 * updates. Toolbar taps arrive through `handleIconClick`, and `cleanUpAllReferences` undoes the
 * registrations and releases the views on unload or destroy.
 */
package com.altero.pugpig.products;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.jsbridge.JavascriptBridge;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.sharing.EmailSharing;
import com.altero.pugpig.sharing.FacebookSharing;
import com.altero.pugpig.sharing.GenericSharing;
import com.altero.pugpig.sharing.ShareManager;
import com.altero.pugpig.sharing.TwitterSharing;
import com.altero.pugpig.sounds.SoundPlayerControl;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.Animation;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.ImageViewController;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPDocumentActionsView;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PPPagedDocControlDelegate;
import com.altero.pugpig.ui.PPPagedDocControlWithCover;
import com.altero.pugpig.ui.PPPagedDocControlWithSynopsis;
import com.altero.pugpig.ui.PPStandardTableOfContentsProvider;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPToolbar;
import com.altero.pugpig.ui.PPToolbarDelegate;
import com.altero.pugpig.ui.PPToolbarVisibility;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.PagedDocThumbnailControl;
import com.altero.pugpig.ui.PaywallView;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.ui.ShoppingViewController;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPNotifications;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.UserDefaults;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;

/**
 * Acts as the delegate for its own child controls: the paged document control, the
 * table-of-contents provider, the sound player's track permissions and both toolbars. Several
 * callbacks reach it by method name through Dispatch, NotificationCenter or control-event
 * registration, so renaming such a private method breaks the matching string without any compile
 * error.
 */
public class ContentViewController extends AppCompatViewController
    implements PPPagedDocControlDelegate, PPContentViewTableOfContentsInterface, SoundPlayerControl.TrackPermissionsProvider, PPToolbarDelegate {

    static String kLevelSchema = "http://schema.pugpig.com/level";
    /**
     * Static cache for the toolbar logo drawable id, shared by every instance. -1 means it has not
     * been looked up yet, 0 means the theme has no "toolbarlogo" image, and any positive value is
     * drawn as the logo in `viewDidLoad` and `updateToolbarForPageNumber`.
     */
    private static int defaultToolbarLogoResource = -1;
    /**
     * Filled once by `tableOfContentsProviderClass()` and reused by every later instance, so
     * changing the configured provider name at run time has no effect once this is set.
     */
    static Class cachedTableOfContentsProviderClass = null;

    private AppDelegate _appDelegate;
    private PPPagedDocControl _pageControl;
    private WebView _currentWebView;
    private RelativeLayout _tableOfContentsContainer;
    private PPToolbar _toolbar;
    private PPDocumentActionsView _documentActionsView;
    protected Document _currentDocument;
    private ImageView _tableOfContentsLogo;
    private Label _tableOfContentsRefresh;
    private ImageView _backgroundImage;
    private FrameLayout _containerView;
    /**
     * Read only in the pageNumber observer: in continuous publishing, more than one entry here
     * enables the home icon even on page 0.
     */
    ArrayList<Dictionary> _navigationStack;
    private URL _currentPageURL;
    private PPToolbar _tableOfContentsToolbar;
    private PPAbstractTableOfContentsProvider _tocProvider;
    private boolean _nightModeEnabled;
    private int _defaultToolbarColor;
    protected DocumentPaneManagement _paneManager;
    /**
     * Stays null unless continuous publishing is on. Code that uses it checks for null or runs
     * only on the continuous-publishing path.
     */
    private PagedDocThumbnailControl _thumbnailControl = null;
    DrawerLayout _drawerContainer;
    protected PaywallView _paywall;
    protected SoundPlayerControl _audioControl;
    protected SearchControl _searchControl;
    protected boolean _restoredState = false;
    private RelativeLayout _searchPopoverView, _audioPopoverView;
    private boolean wasFullMode = true;
    protected int trackedPageShuffleGap;
    protected URL trackedShuffleUrl;

    /**
     * `setup` runs right after the base `init`. It installs the table-of-contents provider that
     * `viewDidLoad` reads through `tocProvider()` without a null check.
     */
    @Override
    public void init() {
        super.init();
        setup();
    }

    public ContentViewController() {
        super(R.layout.documentview);
    }

    public ContentViewController(int layoutResID) {
        super(layoutResID);
    }

    /**
     * Works out the thumbnail size for the thumbnail strip from the display metrics, with width
     * always taken from the longer side. With density 3.0 on a 1080×1920 screen, the sides swap to
     * dw=1920 and dh=1080, the scale is min(0.2, 3/7≈0.43)=0.2, and the result is 384×216.
     */
    private Size computeThumbSize() {
        float d = getResources().getDisplayMetrics().density;
        float dw = getResources().getDisplayMetrics().widthPixels;
        float dh = getResources().getDisplayMetrics().heightPixels;

        // The sides are normalised to landscape, so the result does not depend on how the device
        // is held. Callers swap the two values for portrait.
        if (dh > dw) {
            float temp = dh;
            dh = dw;
            dw = temp;
        }

        // The scale grows with density but is capped at 0.2. Density 1.0 gives 1/7≈0.143, and any
        // density of 1.4 or more reaches the cap.
        float scale = Math.min(0.2f, d / 7);

        int thumbWidth = (int) (scale * dw);
        int thumbHeight = (int) (scale * dh);

        return new Size(thumbWidth, thumbHeight);
    }

    /**
     * The provider class comes from configuration or the default, and this controller is passed in
     * as its content-view interface, so contents taps come back through `selectPageWithToken`.
     */
    private void setup() {
        setAppDelegate((AppDelegate)Application.delegate());
        setTocProvider(tableOfContentsProviderClass(), this);
    }

    /**
     * Builds the whole screen in a fixed order: the drawer and table-of-contents container, the
     * page control for the configured publishing mode, the toolbar and paywall, the
     * table-of-contents view, page-control settings and body classes, the search and audio
     * popovers, gesture handling, and finally the observers. `addObservers` runs near the end
     * because it needs both the page control and the search control to exist.
     */
    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        PPTheme theme = PPTheme.currentTheme();
        PPConfig config = PPConfig.sharedConfig();

        // The lookup happens only the first time any instance loads. Later instances reuse the
        // cached id from the static field.
        if (defaultToolbarLogoResource == -1) {
            defaultToolbarLogoResource = theme.imageForResourceName("toolbarlogo");
        }

        setTableOfContentsContainer((RelativeLayout) findViewById(R.id.tableOfContentsContainer));
        tableOfContentsContainer().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Disable touch events passing through ToC and underlying pages
                return true;
            }
        });
        // The layout has to nest the table-of-contents container directly inside a DrawerLayout.
        // Any other parent makes this cast throw.
        _drawerContainer = (DrawerLayout)tableOfContentsContainer().getParent();
        // A 20×1 left-to-right gradient with the two given colours becomes the shadow drawn beside
        // the start-edge drawer.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
                0x20000000, 0x06000000 });
        gd.setSize(20, 1);
        _drawerContainer.setDrawerShadow(gd, Gravity.START);

        // The listener only reports opening and closing to analytics. The argument is true when
        // the table of contents has just become hidden.
        _drawerContainer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                PPAnalyticsManager.sharedInstance().trackTableOfContentsHidden(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                PPAnalyticsManager.sharedInstance().trackTableOfContentsHidden(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        // The drawer starts locked closed so the user cannot swipe it open. In the code shown here
        // it is unlocked only in the state observer, when the document reaches state 5 and the
        // audio control is rebuilt, and archiving locks it again.
        _drawerContainer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        setContainerView((FrameLayout) findViewById(R.id.containerView));
        setBackgroundImage((ImageView) findViewById(R.id.backgroundImage));
        // A width of -1 from the provider means the table of contents should take the full display
        // width. `didRotateFromInterfaceOrientation` applies the same rule again after rotation.
        float w_toc = tocProvider().tableOfContentsWidth();

        ViewGroup.LayoutParams toclp = tableOfContentsContainer().getLayoutParams();
        if (w_toc == -1.0f)
            w_toc = getContext().getResources().getDisplayMetrics().widthPixels;
        toclp.width = (int)w_toc;
        tableOfContentsContainer().setLayoutParams(toclp);

        _tableOfContentsToolbar = (PPToolbar)findViewById(R.id.tableOfContentsToolbar);
        _tableOfContentsToolbar.setDelegate(this);

        // In continuous-publishing mode the page control is the cover variant. It gets a thumbnail
        // strip 150 units tall, hidden until `toggleThumbnailView` shows it, and the drawer shows
        // a refresh label.
        if (config.continuousPublishing()) {
            PPPagedDocControlWithCover pagedDocView = new PPPagedDocControlWithCover(getContext());
            setPageControl(pagedDocView);
            PPViewUtils.addSubview(containerView(), pagedDocView, new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), 18);

            _thumbnailControl = new PagedDocThumbnailControl(getContext());
            _thumbnailControl.setBackgroundColor(PPColorUtils.colorFromString("#64181818"));
            _thumbnailControl.setVisibility(View.GONE);
            PPViewUtils.addSubview(containerView(), _thumbnailControl, new Rect(0, 0, containerView().getWidth(), theme.scaleToDisplayDensity(150)), 10);
            _thumbnailControl.setPageSeparation(10);
            Size thumbSize = computeThumbSize();
            // The strip keeps portrait and landscape thumbnails with swapped sides. With 384×216
            // from `computeThumbSize`, portrait thumbnails are 216×384 and landscape ones are
            // 384×216.
            _thumbnailControl.setPortraitSize(new Size(thumbSize.height, thumbSize.width));
            _thumbnailControl.setLandscapeSize(new Size(thumbSize.width, thumbSize.height));

            AppDelegate d = (AppDelegate) Application.delegate();
            PPPurchasesManager.sharedManager();

            setTableOfContentsRefresh((Label) tableOfContentsContainer().findViewById(R.id.tableOfContentsRefresh));
            theme.styleTableOfContentsRefresh(tableOfContentsRefresh());
            tableOfContentsRefresh().setVisibility(View.VISIBLE);
            // The app delegate keeps this label so it can rewrite the refreshed-ago text later. It
            // is filled once here straight away.
            d.refreshedAgoLabel = tableOfContentsRefresh();
            d.updateRefreshedAgoLabel();

        } else  {
            // Without continuous publishing, an actions view sits behind a synopsis-capable page
            // control. The actions view's archive action reuses the same `_archiveAction` runnable
            // as the archive dialog.
            setDocumentActionsView(new PPDocumentActionsView(getContext()));
            PPViewUtils.addSubview(containerView(), documentActionsView(), new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), 18);
            documentActionsView().setArchiveDocumentAction(_archiveAction);
            PPPagedDocControlWithSynopsis pagedDocView = new PPPagedDocControlWithSynopsis(getContext());
            setPageControl(pagedDocView);

            pagedDocView.setShowSynopsis(PPConfig.sharedConfig().enableSynopsis());
            PPViewUtils.addSubview(containerView(), pagedDocView, new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), 18);
        }

        // A theme id of 0 means there is no table-of-contents logo, so the localized header title
        // is shown instead.
        int tocLogoResource = theme.imageForResourceName("tableofcontentslogo");

        if (tocLogoResource != 0) {
            _tableOfContentsToolbar.setLogo(tocLogoResource);

        } else {
            _tableOfContentsToolbar.setTitle(PPStringUtils.getLocalizedString("pugpig_label_tableofcontents_header", "___PACKAGENAME___"));
        }

        setToolbar((PPToolbar)findViewById(R.id.documentToolbar));
        _paywall = new PaywallView(getContext());

        // Before Lollipop the paywall also gets a top margin of the toolbar height, on top of a
        // frame that already starts below the toolbar.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            _paywall.setMarginTop(toolbar().getHeight());
        PPViewUtils.addSubview(containerView(), _paywall, new Rect(0, toolbar().getHeight(), containerView().getWidth(), containerView().getHeight() - toolbar().getHeight()), 10);
        pageControl().setPaywall(_paywall);

        if (defaultToolbarLogoResource != 0) {
            toolbar().setLogo(defaultToolbarLogoResource);
        }
        // The toolbar's starting colour is kept so `updateToolbarForPageNumber` can go back to it
        // on pages that give no header background colour.
        _defaultToolbarColor = toolbar().backgroundColor();

        // The provider may hand back a view that already has a parent. Android refuses to add a
        // view that has a parent, so the view is detached before it replaces the placeholder.
        View tableOfContentsView = tocProvider().tableOfContentsView();
        if (tableOfContentsView.getParent() != null) {
            ((ViewGroup)tableOfContentsView.getParent()).removeView(tableOfContentsView);
        }

        PPViewUtils.replaceViewWithParams(tableOfContentsContainer().findViewById(R.id.tableOfContentsPlaceHolder), tableOfContentsView);
        tableOfContentsContainer().setBackgroundColor(theme.colorForKey("TableOfContents.BackgroundColor"));

        // Only for a DocumentViewController in continuous publishing: the table-of-contents drawer
        // is opened 500 ms after load. Passing false to `hideTableOfContents` means "show".
        if (PPConfig.sharedConfig().continuousPublishing()) {
            if (this instanceof DocumentViewController ) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideTableOfContents(false, 0);
                    }
                }, 500);
            }
        }
        containerView().setBackgroundColor(theme.colorForKey("Document.BackgroundColor"));

        int backgroundImage = theme.imageForKey("Document.BackgroundImage");
        if (backgroundImage != 0) {
            backgroundImage().setImageResource(backgroundImage);
        }

        // Panes are shown together only with variable pane partitioning. Line-level scrolling in
        // the page control is enabled only with single-pane partitioning.
        pageControl().setShowAllPanes(pageControl().paneManager() instanceof VariablePanePartitioning);
        pageControl().setShowReflection(false);
        // The same top and bottom fractions (0.275 and 0.725) go to both the actions view and the
        // page control, so the reserved area matches the thumbnail position. Change them together.
        float top = 0.275f;
        float bottom = 0.725f;
        pageControl().setPageSeparation(new EdgeInsets(0, -10, 0, -10));
        if (documentActionsView() != null) {
            documentActionsView().setReservedThumbnailAreaWithTop(top, bottom);
        }

        pageControl().setThumbnailPositionWithTop(top, bottom);
        pageControl().layoutSubviews();
        pageControl().setDelegate(this);
        // Both the outer control and its inner control report to this controller, so commands and
        // link callbacks come here whichever layer raises them.
        pageControl().innerPagedDocControlEx().setDelegate(this);

        pageControl().setImageViewingEnabled(true);
        pageControl().setMonitorPageUpdates(true);

        pageControl().setScrollEnabled(pageControl().paneManager() instanceof SinglePanePartitioning);

        pageControl().initFontSizeFromUserDefaults();
        // Night mode is read from the "KGNightMode" user default. `nightModeChange` later adds or
        // removes the same "pp-is-nightmode" body class when the setting changes.
        _nightModeEnabled = new UserDefaults().boolForKey("KGNightMode");
        if (_nightModeEnabled) {
            pageControl().addBodyClass("pp-is-nightmode");
        }

        String bodyClass = PPConfig.sharedConfig().stringForKey("Body Class");
        if (bodyClass != null && bodyClass.length() > 0) {
            pageControl().addBodyClass(bodyClass);
        }

        // Add is-subscribed class to body parent if the user is a subscriber.
        if (PPPurchasesManager.sharedManager().isSubscriber()) {
            pageControl().addBodyClass("pp-is-subscribed");
        }

        // The dictionary is read, extended and written back, so any entries already in it are kept
        // and the user info is added under "ppUserInfo" only when it exists.
        Dictionary customDataDictionary = pageControl().customDataDictionary();

        // Add custom user info dictionary.
        Dictionary userInfo = PPPurchasesManager.sharedManager().userInfo();
        if (userInfo != null)
            customDataDictionary.setObject(userInfo, "ppUserInfo");
        pageControl().setCustomDataDictionary(customDataDictionary);

        // The thumbnail strip acts as the inner control's navigator only in continuous-publishing
        // mode, because it is created only there.
        if (_thumbnailControl != null) {
            pageControl().innerPagedDocControlEx().setNavigator(_thumbnailControl);
        }

        // The search control has an explicit white background. `createPopover` needs that, because
        // it copies the background as a ColorDrawable colour.
        _searchControl = new SearchControl(getContext());
        _searchControl.setBackgroundColor(0xFFFFFFFF);
        _searchControl.setPlaceholder(PPStringUtils.getLocalizedString("pugpig_search_placeholder", "Search"));
        _searchControl.setShowNavigationButtons(false);
        _searchControl.setShowResultList(true);
        theme.styleSearchControl(_searchControl, "Document");
        // The popover names closeSearch by string, and it starts hidden at full size at the end
        // edge of the container.
        _searchPopoverView = createPopover(_searchControl, "closeSearch");

        containerView().addView(_searchPopoverView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        _searchPopoverView.setVisibility(View.GONE);

        initSoundPlayerControl();

        // Read once at load. A later change to toolbar visibility is not seen by these gesture
        // callbacks.
        final boolean alwaysVisible = PPConfig.sharedConfig().toolbarVisibility() == PPToolbarVisibility.Always;

        // Double-tap toggles the toolbar only when it is not pinned and the paywall is fully GONE;
        // an INVISIBLE paywall that is still being filled also blocks it. Scrolls are passed on to
        // `updateToolbarForScrollChange` after 0.1 s. Both callbacks return false, so the gestures
        // are not reported as consumed.
        pageControl().innerPagedDocControlEx().addGestureListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!alwaysVisible && _paywall.getVisibility() == View.GONE)
                    handleDoubleTap(e);

                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!alwaysVisible) {
                    Dispatch.performSelectorAfterDelay(ContentViewController.this, "updateToolbarForScrollChange", new Float(distanceY), 0.1f);
                }
                return false;
            }
        });
        addObservers();

        // The toolbar and the search popover are raised last so they sit above the page control,
        // paywall and thumbnail strip added earlier.
        toolbar().setDelegate(this);
        toolbar().bringToFront();
        _searchPopoverView.bringToFront();
    }

    /**
     * Wraps a control in a full-screen transparent backdrop that closes the popover through the
     * given method name when touched. The control sits in a right-aligned panel below the toolbar,
     * capped at popover_max_width on tablets and full width on phones, and phones also get a close
     * button. The control's background must be a ColorDrawable, or the cast that copies its colour
     * fails.
     */
    private RelativeLayout createPopover(View contained, final String closeSelector) {
        PPTheme theme = PPTheme.currentTheme();
        RelativeLayout popoverView = new RelativeLayout(getContext());
        popoverView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches that reach the backdrop itself, outside the contained control, are
                // consumed and call the close method on the next dispatch.
                Dispatch.performSelectorAfterDelay(ContentViewController.this, closeSelector, null, 0);
                return true;
            }
        });
        popoverView.setBackgroundColor(Color.TRANSPARENT);
        final int padding = 0;
        final int maxWidth = theme.isTablet() ? Application.context().getResources().getDimensionPixelSize(R.dimen.popover_max_width) : FrameLayout.LayoutParams.MATCH_PARENT;

        FrameLayout paddedContainer = new FrameLayout(getContext());
        paddedContainer.setBackgroundColor(((ColorDrawable)(contained.getBackground())).getColor());
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        clp.setMargins(padding, padding, padding, padding);
        contained.setLayoutParams(clp);
        paddedContainer.addView(contained);
        RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        // The panel's top margin equals the toolbar height, so the toolbar stays visible and
        // usable while a popover is open.
        plp.setMargins(padding, (int)theme.toolbarHeight() + padding, padding, padding);
        plp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paddedContainer.setLayoutParams(plp);
        popoverView.addView(paddedContainer);

        if (!theme.isTablet()) {
            ImageView pvCloseButton = PPTheme.toolbarButtonWithImage(R.drawable.close, ContentViewController.this, closeSelector, 0, Color.BLACK);
            RelativeLayout.LayoutParams hlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            hlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // On phones the close button sits at 1.1 times the toolbar height from the top, just
            // inside the panel's top edge.
            hlp.setMargins(16, (int)(theme.toolbarHeight() * 1.1), 16, 16);
            popoverView.addView(pvCloseButton, hlp);
        }

        return popoverView;
    }

    /**
     * Builds the audio control for the inner page control and makes this controller its permission
     * provider, so `canPlayTrackForPageNumber` decides which tracks may play. It observes
     * "playing" so `observeValueForKeyPath` can update the icon and analytics. It runs at load and
     * again when a document reaches state 5 after the control was destroyed.
     */
    private void initSoundPlayerControl() {
        _audioControl = new SoundPlayerControl(getContext());
        _audioControl.initWithPageControl(pageControl().innerPagedDocControlEx());
        _audioControl.setPermissionsProvider(this);
        _audioControl.setMinRowHeight((int) PPTheme.currentTheme().scaleToDisplayDensity(50));
        _audioControl.addObserver(this, "playing", 3, null);
        PPTheme.currentTheme().styleSoundPlayer(_audioControl, "Document");
        _audioPopoverView = createPopover(_audioControl, "closeAudioPlayer");

        containerView().addView(_audioPopoverView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        _audioPopoverView.setVisibility(View.GONE);
    }

    /**
     * The order matters: the popover is closed first, playback stops while the observer is still
     * attached, then the observer is removed and the control is released. The field is nulled so
     * the state observer knows it must rebuild the control.
     */
    private void destroySoundPlayerControl() {
        closeAudioPlayer();

        if (_audioControl != null) {
            _audioControl.setPlaying(false);
            _audioControl.removeObserver(this, "playing");
            _audioControl.release();
            _audioControl = null;
        }
    }

    /**
     * Decides which toolbar icons exist for the current document. A document counts as downloaded
     * in state 5 or 1, and "update" is offered only in state 1. When the document is not
     * downloaded, the navigation icon becomes "home" instead of the table of contents. Enabled and
     * selected states are then refreshed before the toolbar rebuilds its icons.
     */
    protected void refreshToolbarIcons() {
        if (toolbar() != null) {
            if (currentDocumentIsDownloaded()) {
                toolbar().setNavigationIcon("tableofcontents");
            } else {
                toolbar().setNavigationIcon("home");
            }
            // A scrapbooking controller decides for itself whether its toggle shows. Otherwise the
            // toggle shows when the data source can return an entry for a page number, and the
            // search and thumbnail icons follow the same test.
            boolean showScrapbookToggle = (this instanceof ScrapbookingViewController) ?
                    ((ScrapbookingViewController)this).showScrapbookIcon() :
                    PPDataSourceUtils.implementsEntryForPageNumber(pageControl().dataSource());

            toolbar().setIconValidity("share", PPDataSourceUtils.hasShareableContent(pageControl().dataSource()));
            toolbar().setIconValidity("scrapbooktoggle", showScrapbookToggle);
            toolbar().setIconValidity("audio", currentDocumentIsDownloaded() && _audioControl != null && _audioControl.hasTracks());
            toolbar().setIconValidity("search", showScrapbookToggle || currentDocumentIsDownloaded());
            toolbar().setIconValidity("thumbnails", showScrapbookToggle || currentDocumentIsDownloaded());
            toolbar().setIconValidity("tableofcontents", currentDocumentIsDownloaded());
            toolbar().setIconValidity("update", currentDocumentIsDownloaded() && _currentDocument.state() == 1);
            toolbar().setIconValidity("archive", currentDocumentIsDownloaded());
            toolbar().setIconValidity("textresize", currentDocumentIsDownloaded());
            toolbar().setIconValidity("nightmodetoggle", currentDocumentIsDownloaded());

            refreshToolbarIconStates();
            toolbar().resetIcons();
        }
    }

    /**
     * Sets the per-page enabled and selected states of icons already made valid by
     * `refreshToolbarIcons`. It runs on every page change and from `updatePaywall`. Sharing is
     * enabled only for a real page (number above -1) that is free and that the data source allows
     * to be shared.
     */
    protected void refreshToolbarIconStates() {
        if (toolbar() != null) {
            // enabled -------------
            boolean sharingEnabled = (pageControl() != null) && (pageControl().pageNumber() > -1) && pageNumberIsFree(pageControl().pageNumber()) &&
                    PPDataSourceUtils.canShareForPageNumber(pageControl().dataSource(), pageControl().pageNumber());

            toolbar().setIconEnabledState("share", sharingEnabled);

            // selected -------------
            if (this instanceof ScrapbookingViewController) {
                toolbar().setIconSelectedState("scrapbooktoggle", true);
                toolbar().setIconText("scrapbooktoggle", PPStringUtils.getLocalizedString("pugpig_scrapbooking_remove", "Remove from scrapbook"));
            } else {
                // Work out whether we're already in the scrapBook.
                boolean hasPage = (appDelegate().scrapbook() != null &&
                        pageControl() != null &&
                        pageControl().dataSource() != null &&
                        pageControl().pageNumber() > -1 && pageControl().pageNumber() < pageControl().numberOfPages() &&
                        _currentDocument != null &&
                        _currentDocument.dataSource() != null &&
                        appDelegate().scrapbook().indexForPageNumber(_currentDocument.dataSource().pageNumberForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber())), _currentDocument) != -1);

                toolbar().setIconSelectedState("scrapbooktoggle", hasPage);
                toolbar().setIconText("scrapbooktoggle",
                        hasPage ?
                                PPStringUtils.getLocalizedString("pugpig_scrapbooking_remove", "Remove from scrapbook") :
                                PPStringUtils.getLocalizedString("pugpig_scrapbooking_add", "Add to scrapbook"));
            }

            toolbar().setIconSelectedState("nightmodetoggle", _nightModeEnabled);

            updateAudioIcon();
        }
    }

    /**
     * Shared by the actions view and the archive confirmation dialog, so both paths archive
     * through `archiveCurrentDocument`.
     */
    private Runnable _archiveAction = new Runnable() {
        @Override
        public void run() {
            archiveCurrentDocument();
        }
    };

    /**
     * References are cleaned before the base unload runs. `onDestroy` calls the same cleanup,
     * which can therefore run twice.
     */
    @Override
    public void viewDidUnload() {
        cleanUpAllReferences();

        super.viewDidUnload();
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        refreshToolbarIcons();
        becomeScreen();
    }

    /**
     * Tells analytics what kind of screen is showing. With no data source it is the synopsis. With
     * one, it is the navigator when not in full-page mode, or a page view for the inner control.
     */
    private void becomeScreen() {
        if (pageControl().dataSource() != null) {
            if (!pageControl().isFullPageMode())
                PPAnalyticsManager.sharedInstance().setScreenDocumentNavigator(currentDocument());
            else
                PPAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentDocument());
        } else {
            PPAnalyticsManager.sharedInstance().setScreenDocumentSynopsis(currentDocument());
        }
    }

    /**
     * Snapshotting starts only when a data source is open. The soft keyboard is forced hidden so
     * it does not pop up when the screen appears.
     */
    @Override
    public void viewDidAppear() {
        super.viewDidAppear();

        if (pageControl().dataSource() != null) {
            pageControl().startSnapshotting();
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();

        if (pageControl() != null) {
            pageControl().stopSnapshotting();
        }
    }

    @Override
    public void didReceiveMemoryWarning() {
        super.didReceiveMemoryWarning();

        if (pageControl() != null) {
            pageControl().releaseMemory();
        }
    }

    /**
     * Every registration names a handler method as a string, and `removeObservers` must list the
     * same names, events and masks. The control-event values 33554432 and 2 must match in both
     * methods.
     */
    protected void addObservers() {
        NotificationCenter.addObserver(this, "updateFontSize", PPNotifications.TextSizeChange, null);
        NotificationCenter.addObserver(this, "nightModeChange", PPNotifications.NightModeChange, null);
        NotificationCenter.addObserver(this, "refreshProducts", Application.DidBecomeActiveNotification, null);
        pageControl().innerPagedDocControlEx().addActionForControlEvents(this, "setObserversOnWebview", 33554432);

        pageControl().addObserver(this, "fullPageMode", 1, null);
        pageControl().addObserver(this, "thumbPageNumber", 0, null);
        pageControl().addObserver(this, "pageNumber", 0, null);
        _searchControl.addActionForControlEvents(this, "searchSelectionChanged", 2);
    }

    /**
     * Mirrors `addObservers` and also drops the state and coverImage observers on the current
     * document. Each step is null-guarded, so a second call after `cleanUpAllReferences` has
     * nulled the page control skips the page-control part.
     */
    protected void removeObservers() {
        NotificationCenter.removeObserver(this, PPNotifications.TextSizeChange, null);
        NotificationCenter.removeObserver(this, PPNotifications.NightModeChange, null);
        NotificationCenter.removeObserver(this, Application.DidBecomeActiveNotification, null);
        if (_currentDocument != null) {
            _currentDocument.removeObserver(this, "state");
            _currentDocument.removeObserver(this, "coverImage");
        }

        if (pageControl() != null) {
            if (pageControl().innerPagedDocControlEx() != null) {
                pageControl().innerPagedDocControlEx().removeActionForControlEvents(this, "setObserversOnWebview", 33554432);
            }

            pageControl().removeObserver(this, "fullPageMode");
            pageControl().removeObserver(this, "thumbPageNumber");
            pageControl().removeObserver(this, "pageNumber");
            pageControl().unregisterLoadEvent();
        }

        if (_searchControl != null) {
            _searchControl.removeActionForControlEvents(this, "searchSelectionChanged", 2);
        }
    }

    /**
     * Records the inner control's current web view. Scroll-based toolbar hiding and `isPageAtTop`
     * read its scroll offset.
     */
    private void setObserversOnWebview(WebView webview) {
        setCurrentWebview(webview);
    }

    /**
     * Converts a page number into a page token for the current data source so the table of
     * contents can highlight the matching entry. It does nothing until a data source is open.
     */
    private void updateContentsSelection(int pageNumber) {
        if (pageControl() != null) {
            if (pageControl().dataSource() != null) {
                PPUniquePageToken tokenForPageNumber = PPUniquePageToken.uniquePageTokenForPageNumber(pageNumber, pageControl().dataSource());
                tocProvider().updateContentsSelectionForPageWithToken(tokenForPageNumber);
            }
        }
    }

    /**
     * The reverse of `updateContentsSelection`: a token picked in the table of contents becomes a
     * page number in the open data source. The page is changed with animation and the tap is
     * reported to analytics.
     */
    @Override
    public void selectPageWithToken(PPUniquePageToken token) {
        if (pageControl() != null) {
            if (pageControl().dataSource() != null) {
                int page = PPUniquePageToken.pageNumberForUniquePageToken(token, pageControl().dataSource());
                pageControl().setPageNumber(page, true);
                KGAnalyticsManager.sharedInstance().trackTableOfContentsItemClicked();
            }
        }
    }

    private void prioritisePageNumber(int pageNumber) {
    }

    /**
     * Dispatches key-path changes by source object. The page control reports thumbPageNumber,
     * pageNumber and fullPageMode, the current document reports state, and anything else is
     * treated as the audio control's "playing". Toolbar visibility is read fresh from config on
     * each call.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        PPToolbarVisibility visibility = PPConfig.sharedConfig().toolbarVisibility();

        if (object == pageControl()) {
            if (keyPath.equals("thumbPageNumber")) {
                PPLog.Log("CVC: observeValueForKeyPath: pageControl, thumbPageNumber: %d", (int)pageControl().thumbPageNumber());

                if (documentActionsView() != null) {
                    documentActionsView().setCurrentPageNumber((int)pageControl().thumbPageNumber());
                }
            } else if (keyPath.equals("pageNumber")) {
                PPLog.Log("CVC: observeValueForKeyPath: pageControl, pageNumber: %d", pageControl().pageNumber());

                if (PPConfig.sharedConfig().continuousPublishing()) {
                    if (toolbar() != null) {
                        // In continuous publishing, home is enabled on any page after the first,
                        // or when the navigation stack holds more than one entry.
                        toolbar().setIconEnabledState("home", (_navigationStack != null && _navigationStack.size() > 1) || (pageControl().pageNumber() > 0));
                    }
                    prioritisePageNumber(pageControl().pageNumber());
                }

                refreshToolbarIconStates();

                if (visibility == PPToolbarVisibility.Auto || !pageControl().isFullPageMode()) {
                    // Leave the toolbar as it is when auto-hiding or when not in full page mode
                } else {
                    // Reached only in full-page mode when visibility is not Auto, so the toolbar
                    // is shown, with animation, on every page change.
                    hideToolbar(false, true);
                }

                int pageNumber = pageControl().pageNumber();
                updateContentsSelection(pageNumber);
                updateToolbarForPageNumber(pageNumber);
                updateAudioIcon();

                if (pageControl().isFullPageMode()) {
                    PPAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentDocument());
                }

                // The paywall follows the page control's current pane, so a change of page
                // re-checks whether the new page is free.
                updatePaywall(pageControl().paneNumber());
            } else if (keyPath.equals("fullPageMode")) {
                PPLog.Log("CVC: observeValueForKeyPath: pageControl, isFullPageMode: %s", pageControl().isFullPageMode() ? "y" : "n");

                updateToolbarForPageNumber(pageControl().pageNumber());

                if (pageControl().isFullPageMode()) {
                    // Entering full-page mode hides the toolbar unless visibility is Always, or
                    // AutoTop with the web view at the top. For example, AutoTop with scrollY 120
                    // hides it, while AutoTop with scrollY 0 keeps it. Leaving full-page mode
                    // always shows it.
                    hideToolbar(visibility == PPToolbarVisibility.Always || (visibility == PPToolbarVisibility.AutoTop && isPageAtTop()) ? false : true, true);
                } else {
                    hideToolbar(false, true);
                }

                updatePaywallForCurrentPane();

                if (pageControl().isFullPageMode()) {
                    PPAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentDocument());
                } else {
                    PPAnalyticsManager.sharedInstance().setScreenDocumentNavigator(currentDocument());
                }
            }
        } else if (object == currentDocument()) {
            if (keyPath.equals("state")) {
                // A document reaching state 5 with no audio control, such as after an archive
                // destroyed it, gets the control rebuilt and the drawer lock set by the provider.
                if (currentDocument().state() == 5 && _audioControl == null) {
                    initSoundPlayerControl();
                    _drawerContainer.setDrawerLockMode(tableOfContentsDrawerLockMode());
                }
            }
        }
        else  if (keyPath.equals("playing")) {
            // The icon and analytics react only when the old and new entries differ. The track is
            // reported by its number as a decimal string, for example "3".
            if (change.objectForKey("old") != change.objectForKey("new")) {
                updateAudioIcon();
                String trackName = String.format("%d", _audioControl.trackNumber());
                if (_audioControl.playing()) {
                    PPAnalyticsManager.sharedInstance().trackSoundStarted(trackName);
                } else {
                    PPAnalyticsManager.sharedInstance().trackSoundStopped(trackName);
                }
            }
        }
    }

    /**
     * Styles the toolbar for a page from the first "header_style" property of that page, parsed
     * into a dictionary. A "hide_toc" key removes the navigation icon, "display" picks a logo or a
     * title, and "backgroundcolor" overrides the default colour. The data source must be a
     * DocumentExtendedDataSource or null, or the cast fails.
     */
    protected void updateToolbarForPageNumber(int pageNumber) {
        boolean isCompactInterface = false;

        Dictionary headerStyleDict = null;

        DocumentExtendedDataSource ds = (DocumentExtendedDataSource) pageControl().dataSource();
        if (ds != null) {
            ArrayList<String> headerProperties;

            // Out-of-range page numbers, including -1 before any page is shown, give no header
            // properties, so the page falls back to the defaults.
            if (pageNumber > -1 && pageNumber < ds.numberOfPages()) {
                headerProperties = ds.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/header_style");
            } else {
                headerProperties = null;
            }

            if (headerProperties != null && headerProperties.size() > 0) {
                String headerStyle = headerProperties.get(0);
                headerStyleDict = PPStringUtils.dictionaryFromPugpigPropertyString(headerStyle);
            }

            // Only the presence of "hide_toc" counts, not its value. The icon is changed only when
            // it differs from what the page needs, which avoids needless toolbar updates.
            boolean hideTocButton = (headerStyleDict != null && headerStyleDict.objectForKey("hide_toc") != null);
            if (toolbar() != null) {
                if (hideTocButton && toolbar().getNavigationIcon() != null) {
                    toolbar().setNavigationIcon((String)null);
                }
                else if (!hideTocButton && toolbar().getNavigationIcon() == null) {
                    toolbar().setNavigationIcon("tableofcontents");
                }
            }
        }

        int backgroundColor = _defaultToolbarColor;

        if (!isCompactInterface) {
            // let's set logo by default
            int image = defaultToolbarLogoResource;

            // A localized result equal to the key itself is treated as meaning no toolbar title is
            // defined.
            String key = "pugpig_title_toolbar";
            String title = PPStringUtils.getLocalizedString(key, null);
            if (title != null && title.equals(key)) {
                title = null;
            }

            // Matching uses a lowercased copy, but names are cut from the original string so their
            // case survives. For "image(Logo-Dark.png)" the name is "Logo-Dark.png", becomes
            // "Logo_Dark.png" after replacing disallowed characters, and is looked up as
            // "Logo_Dark".
            String propDisplay = headerStyleDict != null ? (String)headerStyleDict.objectForKey("display") : null;
            String display = propDisplay;
            if (display != null) {
                display = display.toLowerCase();
                if (display.startsWith("image(") && display.endsWith(")")) {
                    String imageName = propDisplay.substring(6, display.length() - 1);
                    imageName = imageName.replaceAll("[^a-zA-Z0-9_\\.]", "_");
                    image = PPTheme.currentTheme().imageForResourceName(PPStringUtils.stringByRemovingFileExtension(imageName));
                } else if (display.equals("image")) {
                    // A plain "image" display with no themed toolbar logo (id 0) falls back to the
                    // bundled logo drawable.
                    if (image == 0) {
                        // Fall back to the default logo
                        image = R.drawable.logo;
                    }
                } else if (display.equals("section")) {
                    title = null;
                } else if (display.equals("title")) {
                    title = ds.titleForPageNumber(pageNumber);
                } else if (display.startsWith("text(") && display.endsWith(")")) {
                    // For "text(Hello World)" the title is "Hello World", cut from the original
                    // string so its case is kept.
                    title= propDisplay.substring(5, display.length() - 1);
                }
            }

            // A missing title, including one cleared by the "section" display, falls back to the
            // page's section name when the page is in range.
            if (title == null) {
                if (ds != null && pageNumber > -1 && pageNumber < ds.numberOfPages()) {
                    title = ds.sectionForPageNumber(pageNumber);
                }
            }

            // A positive image id wins: the logo is shown and the title cleared. Otherwise the
            // title is shown, and it may be null.
            if (image > 0) {
                toolbar().setLogo(image);
                toolbar().setTitle(null);
            } else {
                toolbar().setTitle(title);
            }
        }

        // now the background
        String s = headerStyleDict != null ? (String)headerStyleDict.objectForKey("backgroundcolor") : null;

        if (s != null) {
            int color = PPColorUtils.colorFromString(s);
            // A parsed value of NO_COLOR_PROVIDED is ignored, and the default toolbar colour is kept.
            if (color != PPColorUtils.NO_COLOR_PROVIDED) {
                backgroundColor = color;
            }
        }

        // The colour is set only when it changes, so scrolling through pages with the same header
        // does not redraw the toolbar.
        if (toolbar().backgroundColor() != backgroundColor) {
            toolbar().setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Runs 0.1 s after a scroll gesture. delta is the gesture's distanceY, which is positive when
     * content moves up. With AutoTop at the top the toolbar is shown, and an overscroll past -36
     * hides it. Below the top, delta above 1 hides it and delta below -10 shows it, so small
     * upward moves between -10 and 1 change nothing.
     */
    private void updateToolbarForScrollChange(Float delta) {
        boolean hasTriggeredToggle = false;

        WebView scrollview = currentWebview();
        if (scrollview != null) {
            if (PPConfig.sharedConfig().toolbarVisibility() == PPToolbarVisibility.AutoTop && scrollview.getScrollY() <= 0) {
                hideToolbar(false, true);
            } else if (scrollview.getScrollY() < -36 && !hasTriggeredToggle) {
                hideToolbar(true, true);
            }
            else if (scrollview.getScrollY() > 0) {
                if (delta > 1) {
                    hideToolbar(true, true);
                } else if (delta < -10) {
                    hideToolbar(false, true);
                }
            }
        }
    }

    /**
     * Detaches the document in the reverse order of `openDataSource`, with the contents selection
     * cleared before its data source. The page control then falls back to the current document's
     * single-pane manager.
     */
    protected void clearDataSource() {
        tocProvider().updateContentsSelectionForPageWithToken(null);
        tocProvider().setDataSource(null);
        pageControl().setDataSource(null);
        pageControl().setImageStore(null);
        if (_currentDocument != null) {
            pageControl().setPaneManager(_currentDocument.paneManagerWithClass(SinglePanePartitioning.class));
        }
        _paneManager = null;
    }

    /**
     * The pane manager and image store are set before the data source, so the page control has
     * both when it starts loading pages. The tracklist is refreshed afterwards, which needs
     * `_audioControl` to be non-null here.
     */
    void openDataSource(DocumentDataSource dataSource, DocumentImageStore imageStore, DocumentPaneManagement paneManager) {
        pageControl().setPaneManager(paneManager);

        pageControl().setImageStore(imageStore);
        pageControl().setDataSource(dataSource);
        _audioControl.refreshTracklist();
    }

    @Override
    public boolean documentDidClickLink(PagedDocControl doc, URL url) {
        return false;
    }

    /**
     * The command name is the URL host. onImageClick and trackAnalyticsEvent are always handled
     * here, the two shopping commands only when shopping is enabled (case-insensitive), and
     * everything else, including shopping commands with shopping off, goes to the JavaScript
     * bridge.
     */
    @Override
    public void documentDidExecuteCommand(PagedDocControl doc, URL url) {
        String command = url.getHost();

        if (command.equals("onImageClick")) {
            Class<ImageViewController> c = ImageViewController.class;
            // The image id is the URL path without its leading slash, for example "/fig7" gives
            // "fig7".
            final String imageID = url.getPath().substring(1);
            ViewLauncher launcher = ViewLauncher.launcherForClass(c, doc, imageID);
            launcher.onInit(new RunnableWith<ViewController>() {
                @Override
                public void run(ViewController vc) {
                    ImageViewController iv = (ImageViewController) vc;

                    final PPTheme theme = PPTheme.currentTheme();
                    iv.setBackgroundColor(theme.colorForKey("ImageViewer.BackgroundColor", 0xff000000));
                    iv.setShowsPositionIndicator(theme.booleanForKey("ImageViewer.Position.Show", true));

                    if (!theme.booleanForKey("ImageViewer.Caption.Show", true)) {
                        iv.captionLabel().setBackgroundColor(Color.TRANSPARENT);
                        iv.captionLabel().setTextColor(Color.TRANSPARENT);
                    } else {
                        iv.captionLabel().setBackgroundColor(theme.colorForKey("ImageViewer.Caption.BackgroundColor", Color.parseColor("#88000000")));
                        iv.captionLabel().setTextColor(theme.colorForKey("ImageViewer.Caption.TextColor", 0xffffffff));
                        Font font = theme.fontForKeyIfItExists("ImageViewer.Caption.Font", 16);
                        if (font != null)
                            iv.captionLabel().setFont(font);
                    }

                    if (!theme.booleanForKey("ImageViewer.Copyright.Show", true)) {
                        iv.copyrightLabel().setBackgroundColor(Color.TRANSPARENT);
                        iv.copyrightLabel().setTextColor(Color.TRANSPARENT);
                    } else {
                        iv.copyrightLabel().setBackgroundColor(theme.colorForKey("ImageViewer.Copyright.BackgroundColor", Color.TRANSPARENT));
                        iv.copyrightLabel().setTextColor(theme.colorForKey("ImageViewer.Copyright.TextColor", 0xffffffff));
                        Font font = theme.fontForKeyIfItExists("ImageViewer.Copyright.Font", 12);
                        if (font != null)
                            iv.copyrightLabel().setFont(font);
                    }

                    iv.init();
                }
            });
            presentViewController(launcher);
            PPAnalyticsManager.sharedInstance().trackFullScreenImage(imageID);
        } else if (command.equals("trackAnalyticsEvent")) {
            PPAnalyticsManager.sharedInstance().trackCustomHTMLInteraction(url.getQuery());

        } else if (PPConfig.sharedConfig().enableShopping() && command.equalsIgnoreCase("browseproductlist")) {
            // Product browsing needs a document in state 5. Products are refreshed first, and the
            // shopping screen opens only if the document yields a products URL.
            if (currentDocument().state() == 5) {
                refreshProducts();

                URL productsURL = ShoppingViewController.productURLFromDocument(currentDocument());
                if (productsURL != null) {
                    ViewLauncher launcher = ViewLauncher.launcherForClass(ShoppingViewController.class, currentDocument(), productsURL, url);
                    presentViewController(launcher);
                }
            }

        } else if (PPConfig.sharedConfig().enableShopping() && command.equalsIgnoreCase("showproducts")) {
            AlertView alert = new AlertView(
                    PPStringUtils.getLocalizedString("pugpig_alert_title_shopping_unsupported", "Shopping"),
                    PPStringUtils.getLocalizedString("pugpig_alert_message_shopping_unsupported", "Shopping is not yet supported on Android."),
                    null,
                    PPStringUtils.getLocalizedString("pugpig_button_ok","OK"),
                    null);
            alert.show();

        } else {
            JavascriptBridge.sharedBridge().didExecuteCommand(doc, url);
        }
    }

    /**
     * Also runs on every app-became-active notification. It does nothing unless shopping is
     * enabled and the current document is in state 5.
     */
    protected void refreshProducts() {
        if(_currentDocument != null && _currentDocument.state() == 5 && PPConfig.sharedConfig().enableShopping()) {
            ShoppingViewController.refreshProductsForDocument(_currentDocument);
        }
    }

    /**
     * Only in full-page mode, and under AutoTop only once the web view is scrolled down. The
     * toolbar is hidden when it is currently not GONE and shown when it is GONE.
     */
    private void handleDoubleTap(MotionEvent gesture) {
        if (pageControl() != null && toolbar() != null && pageControl().isFullPageMode() &&
                (PPConfig.sharedConfig().toolbarVisibility() != PPToolbarVisibility.AutoTop || (currentWebview() != null && currentWebview().getScrollY() > 0))) {

            hideToolbar(pageControl().isFullPageMode() && toolbar().getVisibility() != View.GONE, true);
        }
    }

    /**
     * Compares the wanted state with the drawer's current state and opens or closes it only on a
     * mismatch. duration is not used here.
     */
    protected void hideTableOfContents(boolean hide, float duration) {
        final View drawer = tableOfContentsContainer();
        boolean isHidden = !_drawerContainer.isDrawerOpen(drawer);
        if (hide != isHidden) {
            if (hide)
                _drawerContainer.closeDrawer(drawer);
            else
                _drawerContainer.openDrawer(drawer);
        }
    }

    /**
     * Holds the toolbar's target state, which is updated before any animation finishes.
     * `hideToolbarAsync` compares against it to skip requests that would change nothing.
     */
    private boolean toolbarIsHidden = false;

    /**
     * Animated requests are deferred 0.1 s to `hideToolbarAsync`. Immediate ones set the offset
     * and visibility at once, and also update toolbarIsHidden.
     */
    void hideToolbar(boolean hide, boolean animated) {
        if (animated) {
             Dispatch.performSelectorAfterDelay(this, "hideToolbarAsync", hide, 0.1f);
        } else if (toolbar() != null) {
            toolbarIsHidden = hide;
            if (!toolbarIsHidden) {
                toolbar().setTranslationY(0);
                toolbar().setVisibility(View.VISIBLE);
            } else {
                toolbar().setTranslationY(-toolbar().getHeight());
                toolbar().setVisibility(View.GONE);
            }
        }
    }

    /**
     * The slide starts only when the target differs from toolbarIsHidden. The listener reads the
     * field when each callback fires, not the captured argument, so the toolbar becomes visible at
     * the start of a show and GONE at the end of a hide.
     */
    void hideToolbarAsync(Boolean hide) {
        if (toolbar() != null && hide != toolbarIsHidden) {
            toolbarIsHidden = hide;

            toolbar().animate().translationY(hide ? -toolbar().getHeight() : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (!toolbarIsHidden && toolbar() != null) {
                        toolbar().setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (toolbarIsHidden && toolbar() != null) {
                        toolbar().setVisibility(View.GONE);
                    }
                }
            });

            // System bars are hidden only when hiding the toolbar in full-page mode. Any show, or
            // any change outside full-page mode, shows them.
            PPWindowUtils.showSystemBars(!pageControl().isFullPageMode() || !hide);
        }
    }

    @Override
    public boolean documentDidRequestClose() {
        returnToDocumentPicker();
        return true;
    }

    protected void returnToDocumentPicker() {
        appDelegate().returnToDocumentPicker();
    }

    /**
     * Ignored while the pager sits between panes. It still returns true so the click counts as
     * handled.
     */
    private boolean toggleTableOfContents() {
        if (!isPageControlScrolling()) {
            // An open drawer closes the table of contents, and a closed one opens it.
            hideTableOfContents(_drawerContainer.isDrawerOpen(tableOfContentsContainer()), 0.3f);
        }
        return true;
    }

    /**
     * In continuous publishing this shows or hides the thumbnail strip, with a 0.5 s animation.
     * Otherwise it flips the page control between full-page and overview modes. Like the
     * table-of-contents toggle, it does nothing mid-scroll.
     */
    private boolean toggleThumbnailView() {
        if (!isPageControlScrolling()) {
            if (PPConfig.sharedConfig().continuousPublishing()) {
                boolean hide = _thumbnailControl.getVisibility() == View.VISIBLE;
                Animation.setHidden(_thumbnailControl, hide, 24, 0.5f);
                _thumbnailControl.setHidden(hide);
            } else {
                pageControl().setFullPageMode(!pageControl().isFullPageMode(), true);
            }
            wasFullMode = !wasFullMode;
        }
        return true;
    }

    /**
     * With synopsis enabled and a full-page view showing, this closes the table of contents and
     * returns to the overview, unless the pager is mid-scroll. In every other case it leaves for
     * the document picker.
     */
    protected boolean returnToThumbnailView() {
        if (PPConfig.sharedConfig().enableSynopsis() && pageControl().isFullPageMode()) {
            if (!isPageControlScrolling()) {
                hideTableOfContents(true, 0);
                pageControl().setFullPageMode(false, true);
            }
        } else {
            returnToDocumentPicker();
        }
        return true;
    }

    protected boolean toggleTableOfContentsEdit () {
        boolean editMode;

        if (tocProvider() != null) {
            editMode = tocProvider().toggleEditMode();
            if (_tableOfContentsToolbar != null)
                _tableOfContentsToolbar.setIconSelectedState("edit", editMode);
        }
        return true;
    }

    protected boolean toggleSearch() {
        if (_searchPopoverView.getVisibility() != View.VISIBLE)
            showSearch();
        else
            closeSearch();

        return true;
    }

    /**
     * The keyboard is focused on the search control's private "searchBar" field, reached by
     * reflection. If that field is missing or cannot be read, the popover still opens, just
     * without focus or keyboard.
     */
    protected void showSearch() {
        _searchPopoverView.setVisibility(View.VISIBLE);
        _searchPopoverView.bringToFront();

        // Put the focus in the search bar
        try {
            // search the search control for the search bar
            Field f = _searchControl.getClass().getDeclaredField("searchBar"); //NoSuchFieldException
            f.setAccessible(true);
            EditText searchBar = (EditText) f.get(_searchControl); //IllegalAccessException
            searchBar.setFocusable(true);
            searchBar.setFocusableInTouchMode(true);
            searchBar.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchBar, 0);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

        PPAnalyticsManager.sharedInstance().trackSearchOpened();
    }

    /**
     * The keyboard is dismissed using the search control's window token before the popover is
     * hidden.
     */
    protected void closeSearch() {
        InputMethodManager imm = (InputMethodManager) Application.context().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_searchControl.getWindowToken(), 0);
        _searchPopoverView.setVisibility(View.GONE);
    }

    protected boolean toggleAudioPlayer() {
        if (_audioPopoverView.getVisibility() != View.VISIBLE)
            showAudioPlayer();
        else
            closeAudioPlayer();

        return true;
    }

    protected void showAudioPlayer() {
        _audioPopoverView.setVisibility(View.VISIBLE);
        _audioPopoverView.bringToFront();
        PPAnalyticsManager.sharedInstance().trackSoundPlayerOpened();
    }

    /**
     * Null-checked because `destroySoundPlayerControl` calls this during teardown, when the
     * popover may never have been built.
     */
    protected void closeAudioPlayer() {
        if (_audioPopoverView != null)
            _audioPopoverView.setVisibility(View.GONE);
    }

    /**
     * Builds four sharing services for the current page. A screenshot is attached where the page
     * allows it, and the URL is attached to the two services that support it. The email body
     * format key depends on whether a URL is shared, and every localized format defaults to an
     * empty string.
     */
    private boolean showSharingActionSheet() {
        int pageNumber = pageControl().pageNumber();
        boolean shareScreenshot = PPDataSourceUtils.shareScreenshotForPageNumber(pageControl().dataSource(), pageNumber);
        boolean shareURL = PPDataSourceUtils.shareURLForPageNumber(pageControl().dataSource(), pageNumber);

        String emailFormat = PPStringUtils.getLocalizedString(shareURL ?
                "pugpig_sharing_email_bodyformat_with_shareurl" :
                "pugpig_sharing_email_bodyformat",
                "");

        EmailSharing email = new EmailSharing(pageControl().innerPagedDocControlEx());
        FacebookSharing facebook = new FacebookSharing(pageControl().innerPagedDocControlEx());
        TwitterSharing twitter = new TwitterSharing(pageControl().innerPagedDocControlEx());
        GenericSharing generic = new GenericSharing(pageControl().innerPagedDocControlEx());
        ShareManager sharing = new ShareManager("Share via");
        email.setSubjectFormat(PPStringUtils.getLocalizedString("pugpig_sharing_email_subjectformat", ""));
        email.setBodyFormat(emailFormat);
        twitter.setTweetFormat(PPStringUtils.getLocalizedString("pugpig_sharing_twitter_tweetformat", ""));
        generic.setSubjectFormat(PPStringUtils.getLocalizedString("pugpig_sharing_generic_subjectformat", ""));
        generic.setTextFormat(PPStringUtils.getLocalizedString("pugpig_sharing_generic_textformat", ""));
        email.setAttachSnapshot(shareScreenshot);
        twitter.setAttachURL(shareURL);
        twitter.setAttachSnapshot(shareScreenshot);
        facebook.setAttachURL(shareURL);
        facebook.setAttachSnapshot(shareScreenshot);
        generic.setAttachSnapshot(shareScreenshot);
        sharing.addSharingService(facebook);
        sharing.addSharingService(twitter);
        sharing.addSharingService(email);
        sharing.addSharingService(generic);
        sharing.share();
        PPAnalyticsManager.sharedInstance().trackShareOpened();
        return true;
    }

    /**
     * The items array is captured so the click handler gets the same labels. The chosen action is
     * later identified by its label text, not by its position.
     */
    AlertDialog createActionSheet(final CharSequence[] items) {
        AlertDialog.Builder actionSheet = new AlertDialog.Builder(this);
        actionSheet.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonIndex) {
                actionSheetClickedButtonAtIndex(items, buttonIndex);
            }
        });
        return actionSheet.create();
    }

    /**
     * Shows the scrapbook choices for the current page, after mapping it to the document's own
     * page number. A paid page offers only "Go to scrapbook". A free page offers add or remove
     * depending on whether the scrapbook index is -1, plus "Go to scrapbook".
     */
    boolean scrapbookPage() {
        int pageNumber = _currentDocument.dataSource().pageNumberForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()));
        int scrapbookNumber = appDelegate().scrapbook().indexForPageNumber(pageNumber, _currentDocument);
        String cancelButtonTitle = PPStringUtils.getLocalizedString("pugpig_button_cancel", "Cancel");
        String scrapbookButtonTitle = PPStringUtils.getLocalizedString("pugpig_scrapbooking_scrapbook", "Go to scrapbook");

        CharSequence[] items;
        if (!pageNumberIsFree(pageControl().pageNumber())) {
            items = new CharSequence[] { scrapbookButtonTitle };
        } else if (scrapbookNumber == -1) {
            items = new CharSequence[] { PPStringUtils.getLocalizedString("pugpig_scrapbooking_add", "Add to scrapbook"), scrapbookButtonTitle };
        } else {
            items = new CharSequence[] { PPStringUtils.getLocalizedString("pugpig_scrapbooking_remove", "Remove from scrapbook"), scrapbookButtonTitle };
        }

        AlertDialog actionSheet = createActionSheet(items);
        actionSheet.show();

        return true;
    }

    /**
     * Works out the action by comparing the chosen label with freshly localized strings, so the
     * labels must match those built in `scrapbookPage`. Adding updates the toolbar first, shows
     * the overlay, saves after 0.01 s and removes the overlay after 1 s. Both "Go to scrapbook"
     * and any unmatched label open the scrapbook.
     */
    public void actionSheetClickedButtonAtIndex(CharSequence[] actionSheetItems, int buttonIndex) {
        int pageNumber = _currentDocument.dataSource().pageNumberForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()));
        int scrapbookNumber = appDelegate().scrapbook().indexForPageNumber(pageNumber, _currentDocument);

        String scrapbookButtonTitle = PPStringUtils.getLocalizedString("pugpig_scrapbooking_scrapbook", "Go to scrapbook");
        String removeText = PPStringUtils.getLocalizedString("pugpig_scrapbooking_remove","Remove from scrapbook");
        String addText = PPStringUtils.getLocalizedString("pugpig_scrapbooking_add","Add to scrapbook");

        String chosenAction = actionSheetItems[buttonIndex].toString();

        if (chosenAction.equals(removeText)) {
            appDelegate().scrapbook().removePageAtIndex(scrapbookNumber);
            if (toolbar() != null) {
                toolbar().setIconSelectedState("scrapbooktoggle", false);
                toolbar().setIconText("scrapbooktoggle", addText);
            }
            PPAnalyticsManager.sharedInstance().trackRemoveFromScrapbook(appDelegate().scrapbook());
        } else if (chosenAction.equals(scrapbookButtonTitle) && !pageNumberIsFree(pageControl().pageNumber())) {
            appDelegate().openScrapbook();
        } else if (chosenAction.equals(addText)) {
            if (toolbar() != null) {
                toolbar().setIconSelectedState("scrapbooktoggle", true);
                toolbar().setIconText("scrapbooktoggle", removeText);
            }

            addScrapbookOverlay();
            Dispatch.performSelectorAfterDelay(this, "savePage", new Integer(pageNumber), 0.01f);
            Dispatch.performSelectorAfterDelay(this, "removeOverlay", null, 1f);
        } else {
            // Cancel - or no label
            appDelegate().openScrapbook();
        }
    }

    /**
     * Creates the saving overlay the first time it is asked for and caches it in `overlay`. The
     * label is sized to its measured text and centred, and later calls return the same view.
     */
    private View scrapbookOverlay() {
        Rect frame = new Rect(0, 0, view().getWidth(), view().getHeight());
        if (overlay == null) {
            overlay = new RelativeLayout(getContext());
            PPViewUtils.setViewFrame(overlay, frame);
            overlay.setBackgroundColor(Color.argb((int)(0.6 * 255), 0, 0, 0));

            Label label = PPTheme.currentTheme().labelWithName("Document.ScrapbookOverlay", 22, Color.BLACK);
            label.setGravity(Gravity.CENTER);
            PPViewUtils.setViewFrame(label, frame);
            label.setText(PPStringUtils.getLocalizedString("pugpig_label_scrapbook_saving", ""));
            label.setTextColor(Color.WHITE);

            Size size = PPStringUtils.stringSizeWithLabel(label);
            label.layout(0, 0, (int) size.width, (int) size.height);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)size.width, (int)size.height);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            label.setLayoutParams(layoutParams);

            ((RelativeLayout)overlay).addView(label, layoutParams);
        }

        return overlay;
    }

    /**
     * The overlay is detached if already attached, then centred. For a 1080×1920 view with scaled
     * sizes w=900 and h=180, the frame starts at x=(1080-900)/2=90, y=(1920-180)/2=870.
     */
    private void addScrapbookOverlay() {
        PPTheme theme = PPTheme.currentTheme();
        View overlay = scrapbookOverlay();
        if (overlay.getParent() != null) {
            PPViewUtils.removeFromSuperView(overlay);
        }
        float w = theme.scaleToDisplayDensity(300);
        float h = theme.scaleToDisplayDensity(60);
        Rect frame = new Rect((view().getWidth() - w) * 0.5f, (view().getHeight() - h) * 0.5f, w, h);
        PPViewUtils.addSubview(view(), overlay, frame, 45);
    }

    /**
     * `scrapbookOverlay()` builds the overlay if it does not exist yet, so the view is removed
     * only when it has a parent.
     */
    private void removeOverlay() {
        if (scrapbookOverlay() != null) {
            ViewGroup parent = (ViewGroup)(scrapbookOverlay().getParent());
            if (parent != null) {
                parent.removeView(scrapbookOverlay());
            }
        }
    }

    /**
     * Called by name with a boxed page number. If adding fails, the toggle icon goes back to "Add
     * to scrapbook" so it matches the scrapbook's real contents.
     */
    private void savePage(Number page) {
        try {
            appDelegate().scrapbook().addPageNumber(page.intValue(), currentDocument());
            PPAnalyticsManager.sharedInstance().trackAddToScrapbook(appDelegate().scrapbook());
        } catch (Exception e) {
            if (toolbar() != null) {
                toolbar().setIconSelectedState("scrapbooktoggle", false);
                toolbar().setIconText("scrapbooktoggle", PPStringUtils.getLocalizedString("pugpig_scrapbooking_add", "Add to scrapbook"));
            }
            Helper.Log("Failed to add page to scrapbook! (%s)", e.getMessage());
        }
    }

    /**
     * The pager counts as scrolling when its fractional pane number is more than 0.00001 from a
     * whole number. For example, 2.5 counts as scrolling and 3.000001 does not.
     */
    private boolean isPageControlScrolling() {
        float fpn = pageControl().fractionalPaneNumber();
        return Math.abs(fpn - Math.round(fpn)) > 0.00001f;
    }

    /**
     * With no web view yet, the page counts as at the top.
     */
    boolean isPageAtTop() {
        return currentWebview() == null || currentWebview().getScrollY() <= 0;
    }

    private View overlay = null;

    /**
     * After rotation the pages are laid out again. A full-width table of contents (width -1) is
     * resized to the container's new width, since the width set at load came from the old display
     * width.
     */
    @Override
    public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
        pageControl().layoutSubviews();
        if (tocProvider().tableOfContentsWidth() == -1.0f) {
            // TOC is expected to fill the page in this case
            ViewGroup.LayoutParams toclp = tableOfContentsContainer().getLayoutParams();
            toclp.width = _containerView.getWidth();
            tableOfContentsContainer().setLayoutParams(toclp);
            tableOfContentsContainer().invalidate();
        }
    }

    PPAbstractTableOfContentsProvider tocProvider() {
        return _tocProvider;
    }
    void setTocProvider(PPAbstractTableOfContentsProvider tocProvider) {
        _tocProvider = tocProvider;
    }
    /**
     * Builds the provider by reflection, which needs a public no-argument constructor. If that
     * fails the error is logged and the current provider is left as it is.
     */
    void setTocProvider(Class tocProviderClass, PPContentViewTableOfContentsInterface contentView) {
        PPAbstractTableOfContentsProvider abstractTableOfContentsProvider = null;
        try {
            abstractTableOfContentsProvider = (PPAbstractTableOfContentsProvider)tocProviderClass.newInstance();
        } catch (IllegalAccessException iae) {
            Helper.Log("IllegalAccessException: %s", iae.getMessage());
        } catch (InstantiationException ie) {
            Helper.Log("InstantiationException: %s", ie.getMessage());
        }
        if (abstractTableOfContentsProvider != null) {
            setTocProvider(abstractTableOfContentsProvider.initWithContentView(contentView));
        }
    }

    ImageView tableOfContentsLogo() { return _tableOfContentsLogo; }
    void setTableOfContentsLogo(ImageView tocLogo) { _tableOfContentsLogo = tocLogo; }

    Label tableOfContentsRefresh() { return _tableOfContentsRefresh; }
    void setTableOfContentsRefresh(Label textView) { _tableOfContentsRefresh = textView; }

    FrameLayout containerView() { return _containerView; }
    void setContainerView(FrameLayout containerView) { _containerView = containerView; }

    ImageView backgroundImage() { return _backgroundImage; }
    void setBackgroundImage(ImageView backgroundImage) { _backgroundImage = backgroundImage; }

    PPPagedDocControl pageControl() { return _pageControl; }
    /**
     * The old page control's memory is released before it is replaced. Passing null during cleanup
     * also releases it.
     */
    void setPageControl(PPPagedDocControl pageControl) {
        if (_pageControl != null) {
            _pageControl.releaseMemory();
        }
        _pageControl = pageControl;
    }

    RelativeLayout tableOfContentsContainer() { return _tableOfContentsContainer; }
    void setTableOfContentsContainer(RelativeLayout container) { _tableOfContentsContainer = container; }

    PPToolbar toolbar() { return _toolbar; }
    void setToolbar(PPToolbar toolbar) { _toolbar = toolbar; }

    PPDocumentActionsView documentActionsView() { return _documentActionsView; }
    void setDocumentActionsView(PPDocumentActionsView documentActionsView) { _documentActionsView = documentActionsView; }

    Document currentDocument() { return _currentDocument; }
    /**
     * A document counts as downloaded in state 5 or state 1. Toolbar icons and
     * `currentDocumentIsDownloaded` callers rely on this pair.
     */
    boolean currentDocumentIsDownloaded() { return currentDocument() != null && (currentDocument().state() == 5 || currentDocument().state() == 1); }
    URL currentPageURL() { return _currentPageURL; }
    void setCurrentPageURL(URL currentPageURL) { _currentPageURL = currentPageURL; }

    void setCurrentWebview(WebView webView) {
        _currentWebView = webView;
    }

    WebView currentWebview() {
        return _currentWebView;
    }

    public AppDelegate appDelegate() { return _appDelegate; }
    void setAppDelegate(AppDelegate appDelegate) { _appDelegate = appDelegate; }

    /**
     * Back closes the audio popover first, then the search popover, and only when neither is open
     * leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (_audioPopoverView != null && _audioPopoverView.getVisibility() == View.VISIBLE)
            closeAudioPlayer();
        else if (_searchPopoverView != null && _searchPopoverView.getVisibility() == View.VISIBLE)
            closeSearch();
        else
            closeViewController();
    }

    protected void closeViewController() {
        returnToDocumentPicker();
    }

    /**
     * With no audio control the icon is removed. Otherwise it shows "playing" while audio plays,
     * "available" when the current page has tracks, and plain audio in every other case.
     */
    protected void updateAudioIcon() {
        if (toolbar() != null) {
            if (_audioControl == null) {
                toolbar().setIconValidity("audio", false);
                toolbar().resetIcons();
            } else {
                int iconImageResource;
                if (_audioControl.playing()) {
                    iconImageResource = R.drawable.audioplaying;
                } else if (_audioControl.pageNumberHasTracks(pageControl().pageNumber())) {
                    iconImageResource = R.drawable.audioavailable;
                } else {
                    iconImageResource = R.drawable.audio;
                }
                PPTheme theme = PPTheme.currentTheme();
                toolbar().setIconDrawable("audio", new PPStateDrawable(iconImageResource, theme.colorForKey("Document.IconColor"), Color.TRANSPARENT));
            }
        }
    }

    /**
     * True only when the document's pane_model category is "HORIZONTAL", compared without regard
     * to case.
     */
    boolean showAllPanesForDocument(Document document) {
        String model = document.categoryWithScheme("http://schema.pugpig.com/pane_model");
        boolean showAll = false;
        if (model != null && model.toUpperCase().equals("HORIZONTAL")) {
            showAll = true;
        }
        return showAll;
    }

    /**
     * A page is free inside a scrapbook controller, when the whole document has been purchased, or
     * when the data source marks that page as free. Any one of these is enough.
     */
    private boolean pageNumberIsFree(int pageNumber) {
        return this instanceof ScrapbookingViewController
                || (_currentDocument != null && PPPurchasesManager.sharedManager().hasPurchasedDocument(_currentDocument))
                || (_pageControl != null && PPDataSourceUtils.isPageFree(_pageControl.dataSource(), pageNumber));
    }

    /**
     * Tracks follow the same rule as page content, so audio on a paid page plays only when the
     * page is free for this user.
     */
    @Override
    public boolean canPlayTrackForPageNumber(int pageNumber) {
        return pageNumberIsFree(pageNumber);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanUpAllReferences();
    }

    /**
     * Observers are removed first, while the page control and search control still exist, and then
     * the web view, actions view and page control are destroyed. The references are nulled before
     * the audio control is torn down. `viewDidUnload` and `onDestroy` can both call this, and the
     * null checks let the second run skip what is gone.
     */
    void cleanUpAllReferences() {
        removeObservers();

        if(currentWebview() != null) {
            currentWebview().destroy();
        }

        if(documentActionsView() != null) {
            documentActionsView().destroy();
        }

        if (pageControl() != null) {
            pageControl().destroy();
        }

        setPageControl(null);
        setToolbar(null);
        destroySoundPlayerControl();
    }

    protected SearchControl searchControl() {
        return _searchControl;
    }

    protected PagedDocThumbnailControl thumbnailControl() {
        return _thumbnailControl;
    }

    @Override
    public void willRotateToInterfaceOrientation(int toOrientation) {
        super.willRotateToInterfaceOrientation(toOrientation);
        PPWindowUtils.resizeContainerForSystemBars(tableOfContentsContainer(), toOrientation);
    }

    /**
     * Returns true when the app delegate gave back a confirmation dialog. Confirming runs
     * `_archiveAction`.
     */
    private boolean promptToArchiveCurrentDocument() {

        return _appDelegate.archiveDialog(_currentDocument, _archiveAction) != null;
    }

    /**
     * Clears the currently-reading document, stops audio and closes search before the content is
     * cleared. The drawer is locked closed again until the state observer sees the document reach
     * state 5.
     */
    public boolean archiveCurrentDocument() {
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
        destroySoundPlayerControl();
        closeSearch();

        _currentDocument.clearContent();
        _drawerContainer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        PPAnalyticsManager.sharedInstance().trackArchive(currentDocument());

        return true;
    }

    public boolean updateCurrentDocument() {
        _currentDocument.authoriseAndDownload();
        return true;
    }

    /**
     * Maps toolbar icon names to actions, and unknown names return false. Night mode stops
     * snapshotting and clears cached page images so snapshots are redrawn in the new mode. It
     * toggles using the negated stored setting and reads the setting back for the icon state.
     */
    @Override
    public boolean handleIconClick(String icon) {

        boolean handled;
        switch(icon) {
            case "tableofcontents": handled = toggleTableOfContents(); break;
            case "scrapbooktoggle": handled = scrapbookPage(); break;
            case "search": handled = toggleSearch(); break;
            case "audio": handled = toggleAudioPlayer(); break;
            case "share": handled = showSharingActionSheet(); break;
            case "thumbnails": handled = toggleThumbnailView(); break;
            case "update": handled = updateCurrentDocument(); break;
            case "archive": handled = promptToArchiveCurrentDocument(); break;
            case "edit": handled = toggleTableOfContentsEdit(); break;
            case "nightmodetoggle":
                pageControl().stopSnapshotting();
                pageControl().paneManager().imageStore().removeAllImages();
                handled = ((AppDelegate) Application.delegate()).toggleNightMode(!new UserDefaults().boolForKey("KGNightMode"));
                toolbar().setIconSelectedState(icon, new UserDefaults().boolForKey("KGNightMode"));
                pageControl().startSnapshotting();
                break;

            case "textresize":
                handled = ((AppDelegate) Application.delegate()).textResize(-1);
                break;
            default: handled = false; break;
        }
        return handled;
    }

    /**
     * Falls back to an unlocked drawer when there is no provider.
     */
    int tableOfContentsDrawerLockMode() {
        return tocProvider() != null ? tocProvider().drawerLayoutLockMode() : DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    /**
     * Rounds the fractional pane to the nearest pane, so 2.6 checks pane 3 and 2.4 checks pane 2.
     */
    protected void updatePaywallForCurrentPane() {
        if(pageControl() != null) {
            int paneNumber = Math.round(pageControl().fractionalPaneNumber());
            updatePaywall(paneNumber);
        }
    }

    /**
     * Any pending `showPaywall` is cancelled first so an old call cannot show a paywall for a page
     * that is now free. A free page or an out-of-range pane hides it. Otherwise it is filled while
     * INVISIBLE and shown on the next dispatch, and a missing snapshot is retried after 2 s.
     * Outside full-page mode, or with a basic data source, it is always hidden.
     */
    protected void updatePaywall(int paneNumber) {
        if (_paywall == null) return;

        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "showPaywall", null);
        _paywall.setDocument(_currentDocument);
        refreshToolbarIconStates();

        if (pageControl().dataSource() instanceof DocumentExtendedDataSource && pageControl().isFullPageMode()) {
            DocumentExtendedDataSource ds = (DocumentExtendedDataSource) pageControl().dataSource();

            int pageNumber = pageControl().pageNumber();
            boolean free = pageNumberIsFree(pageNumber);
            // For example, with 5 panes, pane 5 or pane -1 hides the paywall even on a paid page.
            Boolean hidePaywall = free || paneNumber < 0 || paneNumber >= pageControl().numberOfPanes();

            if (hidePaywall) {
                _paywall.setVisibility(View.GONE);
            } else {
                if (pageNumber > -1) {
                    if (_paywall.getVisibility() != View.VISIBLE) {
                        _paywall.setVisibility(View.INVISIBLE);
                    }

                    _paywall.setPaneNumber(paneNumber);

                    _paywall.setTitle(ds.titleForPageNumber(pageNumber));

                    AtomEntry entry = PPDataSourceUtils.entryForPageNumber(ds, pageNumber);
                    if (entry != null) {
                        String section = ds.sectionForPageNumber(pageNumber);
                        String pageTitle = ds.titleForPageNumber(pageNumber);

                        _paywall.setFormattedIntentInfo(new String[] { section, pageTitle });
                        _paywall.setAuthors(entry.author());
                    } else {
                        _paywall.setAuthors(ds.authorForPageNumber(pageNumber));
                    }
                    _paywall.setSummary(ds.summaryForPageNumber(pageNumber));

                    if (setPaywallSnapshot(paneNumber) == null) {
                        // no snapshot yet, try again later
                        PPDispatchUtils.performNewSelectorAfterDelay(this, "setPaywallSnapshot", paneNumber, 2.0f);
                    }
                }
                PPDispatchUtils.performNewSelectorAfterDelay(this, "showPaywall", null, 0);
            }
        } else {
            _paywall.setVisibility(View.GONE);
        }

        _paywall.setWebViewUserInteraction(pageControl().innerPagedDocControlEx());
    }

    /**
     * Returns the bitmap so `updatePaywall` knows whether to retry. The boxed parameter lets it be
     * called by name with the pane number. The snapshot is taken for the orientation of the page
     * control's current size.
     */
    private Bitmap setPaywallSnapshot(Integer paneNumber) {
        Bitmap bmp = null;
        if(_paywall != null && pageControl() != null && pageControl().paneManager() != null) {
            bmp = pageControl().paneManager().snapshotForPaneNumber(paneNumber, PPViewUtils.orientationForSize(new Size(pageControl().getWidth(), pageControl().getHeight())), 0);
            _paywall.setSnapshot(bmp);
            _paywall.layoutSubviews();
        }
        return bmp;
    }

    /**
     * The toolbar is brought back with the paywall, and web-view interaction is set again now that
     * the paywall is visible.
     */
    private void showPaywall() {
        hideToolbar(false, true);
        _paywall.setVisibility(View.VISIBLE);

        _paywall.setWebViewUserInteraction(pageControl().innerPagedDocControlEx());
    }

    /**
     * The stored "fontSize" is applied only when it differs from the page control's current size,
     * so repeated notifications cause no reflow.
     */
    private void updateFontSize() {
        float newFontSize = new UserDefaults().floatForKey("fontSize");
        if (newFontSize != pageControl().fontSize()) {
            pageControl().setFontSize(newFontSize);
        }
    }

    /**
     * Only a real change touches the body class, which keeps this in step with the class set at
     * load.
     */
    private void nightModeChange() {
        boolean nightMode = new UserDefaults().boolForKey("KGNightMode");

        if (nightMode != _nightModeEnabled) {
            _nightModeEnabled = nightMode;

            if (_nightModeEnabled) {
                pageControl().addBodyClass("pp-is-nightmode");
            }
            else {
                pageControl().removeBodyClass("pp-is-nightmode");
            }
        }
    }

    /**
     * Resolves the provider class once and caches it in a static field. The configured name is
     * tried as given and then under com.altero.pugpig.ui. A missing or empty name, or one
     * that cannot be found, falls back to the standard provider.
     */
    static Class tableOfContentsProviderClass() {
        if (cachedTableOfContentsProviderClass == null) {
            String overrideClassName = PPConfig.sharedConfig().stringForKey("TableOfContentsProvider Class");
            if (overrideClassName != null && !overrideClassName.isEmpty()) {
                String className = overrideClassName;

                try {
                    cachedTableOfContentsProviderClass = Class.forName(className);
                }
                catch (ClassNotFoundException e) {
                    try {
                        cachedTableOfContentsProviderClass = Class.forName("com.altero.pugpig.ui." + className);
                    } catch (ClassNotFoundException cnfe2) {
                        Helper.Log("ClassNotFoundException: %s", cnfe2.getMessage());
                    }
                }
            }

            if (cachedTableOfContentsProviderClass == null)
                cachedTableOfContentsProviderClass = PPStandardTableOfContentsProvider.class;
        }

        return cachedTableOfContentsProviderClass;
    }

    /**
     * Highlights the selected result in the inner page control. Analytics are sent only when the
     * current result is an empty one.
     */
    void searchSelectionChanged(SearchControl sender) {
        if(_searchControl.currentResult() != null) {
            _searchControl.currentResult().highlightResultInDocument(pageControl().innerPagedDocControlEx());

            if(_searchControl.currentResult().isEmptyResult()) {
                PPAnalyticsManager.sharedInstance().trackSearchPerformed(_searchControl);
            }

            // On phones, close the search popover once a result is selected
            if (!(PPTheme.currentTheme().isTablet()) && !_searchControl.currentResult().isEmptyResult()) {
                closeSearch();
            }
        }
    }
}
