package com.altero.pugpig.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Simple browser view controller
 *
 * Supports a list of supported schemes and different loading methods (HTML, URL). Allows to do customization based on init configuration:
 *  - flag for external browser opening.
 *  - open links via internal or external method (default is internal)
 *  - load errors are shown with a custom error message template or a default one
 *  - customize default background color
 *  - specify supported schemes
 *
 *  By default - http, https, and local file loading is allowed.
 **/
public class BrowserViewController extends StandardViewController
{
    protected android.webkit.WebView webView;

    protected URL activeUrl;
    protected String pendingHTMLContent;

    protected boolean canOpenExternalBrowser = true;
    protected boolean linksOpenInExternalBrowser;
    protected String errorMessageTemplate;

    protected int backgroundColor = 0xffffffff;

    protected MenuItem backItem;
    protected MenuItem forwardItem;
    protected MenuItem browserItem;

    /**
     * Shared by every instance; replacing it through setSupportedSchemes changes the check for all
     * browsers.
     */
    private static ArrayList<String> StaticSupportedSchemes = null;

    public BrowserViewController()
    {
        super();
    }

    @SuppressWarnings("deprecation")
    public void init()
    {
        super.init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            webView.onPause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            webView.onResume();
        }
    }

    /**
     * Create an action bar with elements for visiting a page.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        menu.clear();

        backItem = menu.add(0, 0, 0, "<");
        backItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        backItem.setIcon(getResources().getDrawable(android.R.drawable.ic_media_previous));

        forwardItem = menu.add(0, 1, 0, ">");
        forwardItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        forwardItem.setIcon(getResources().getDrawable(android.R.drawable.ic_media_next));

        browserItem = menu.add(0, 2, 0, "Browse");
        browserItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        browserItem.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_view));

        return true;
    }

    /** Invoked when the action bar is updated - we change the back/forward buttons
     * to be faded out and disabled if there are no pages available to go back/forward to.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        enableNavButtons();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 0:
                goBack();
                break;
            case 1:
                goForward();
                break;
            case 2:
                openInBrowserAction();
                break;
            case android.R.id.home:
                dismissViewController();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setBackgroundColor(int newBackgroundColor)
    {
        backgroundColor = newBackgroundColor;

        view().setBackgroundColor(backgroundColor);
        webView.setBackgroundColor(backgroundColor);
        webView.setDrawingCacheBackgroundColor(backgroundColor);
    }

    public int backgroundColor()
    {
        return backgroundColor;
    }

    public void setErrorMessageTemplate(String newErrorMessageTemplate)
    {
        errorMessageTemplate = newErrorMessageTemplate;
    }

    public String errorMessageTemplate()
    {
        return errorMessageTemplate;
    }

    public void setCanOpenExternalBrowser(boolean newCanOpenExternalBrowser)
    {
        canOpenExternalBrowser = newCanOpenExternalBrowser;
    }

    public boolean canOpenExternalBrowser()
    {
        return canOpenExternalBrowser;
    }

    public void setLinksOpenInExternalBrowser(boolean newLinksOpenInExternalBrowser)
    {
        linksOpenInExternalBrowser = newLinksOpenInExternalBrowser;
    }

    public boolean linksOpenInExternalBrowser()
    {
        return linksOpenInExternalBrowser;
    }

    /**
     * Lazily builds the default list of http, https and file on first use, including after a null
     * was set.
     */
    public static ArrayList<String> supportedSchemes()
    {
        if (StaticSupportedSchemes == null)
        {
            StaticSupportedSchemes = new ArrayList<String>(Arrays.asList(
                    "http", "https", "file"));
        }

        return StaticSupportedSchemes;
    }

    /**
     * The list is stored by reference, not copied, so later changes by the caller take effect
     * here.
     */
    public static void setSupportedSchemes(ArrayList<String> newSupportedSchemes)
    {
        if ( StaticSupportedSchemes != newSupportedSchemes )
        {
            StaticSupportedSchemes = newSupportedSchemes;
        }
    }

    /**
     * Matching ignores case, so "HTTP" counts as supported; a null scheme never matches.
     */
    public static boolean isSupportedScheme(String scheme)
    {
        boolean result = false;

        for (String safeScheme : supportedSchemes())
        {
            if (safeScheme.equalsIgnoreCase(scheme))
            {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
        Load an HTML string into the WebView by directly loading its content.
     */
    public void loadHTMLString(String html)
    {
        // Kept so that viewDidLoad can load the content if the WebView does not exist yet.
        pendingHTMLContent = html;

        if ( webView != null )
        {
            // The empty base URL means relative links in the string have no base to resolve
            // against.
            webView.loadDataWithBaseURL("", html, null, null, null);
        }
    }

    /**
        Load a URL into the WebView
     */
    public void loadURL(URL url)
    {
        // Stored even before the view loads; viewDidLoad loads it only when no pending HTML
        // exists.
        activeUrl = url;

        if ( webView != null )
        {
            webView.loadUrl(url.toString());
        }
    }

    /** Browser methods */

    void openInBrowserAction()
    {
        // Reached only from the Browse item, which enableNavButtons disables when external opening
        // is off or activeUrl is null or unsupported.
        Application.openURL(activeUrl);
    }

    /**
     * Check whether the WebView can go back/forward, and enable or disable buttons accordingly.
     */
    void enableNavButtons()
    {
        int enabledAlpha = 255;
        // Disabled items stay visible at about a quarter opacity (64 of 255).
        int disabledAlpha = 64;

        // Menu items may not exist yet when this runs from a delayed update before the menu is
        // created.
        if (webView != null &&
            backItem != null &&
            forwardItem != null &&
            browserItem != null)
        {
            boolean status;
            status = webView.canGoBack();
            backItem.setEnabled(status);
            backItem.getIcon().setAlpha(status ? enabledAlpha : disabledAlpha);

            status = webView.canGoForward();
            forwardItem.setEnabled(status);
            forwardItem.getIcon().setAlpha(status ? enabledAlpha : disabledAlpha);

            // The Browse item is enabled only while external opening is allowed, for a URL whose
            // scheme is in the supported list.
            status = (canOpenExternalBrowser && activeUrl != null && BrowserViewController.isSupportedScheme(activeUrl.getProtocol()));

            browserItem.setEnabled(status);
            browserItem.getIcon().setAlpha(status ? enabledAlpha : disabledAlpha);
        }
    }

    /** StandardViewController Methods **/

    @Override
    public void didReceiveMemoryWarning()
    {
        super.didReceiveMemoryWarning();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void viewDidLoad()
    {
        super.viewDidLoad();

        // Set up the ActionBar.
        ActionBar ab = getActionBar();
        if (ab != null)
        {
            ab.show();
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Create a WebView and add it
        webView = new android.webkit.WebView(getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        configureWebView();

        // The WebView must be configured and attached before setBackgroundColor, which calls into
        // both it and the view.
        view().addView(webView);

        // A colour of 0 skips applying it, leaving the platform default.
        if ( backgroundColor != 0 )
        {
            setBackgroundColor(backgroundColor);
        }

        // Load any content...

        if ( pendingHTMLContent != null )
        {
            webView.loadDataWithBaseURL("", pendingHTMLContent, null, null, null);
        }
        else if (activeUrl != null)
        {
            webView.loadUrl(activeUrl.toString());
        }
    }

    /*
        Release the WebView when the view unloads.
     */
    @Override
    public void viewDidUnload()
    {
        super.viewDidUnload();

        if (webView == null)
        {
            return;
        }

        // Detach the client, then take the WebView out of the view and destroy it before dropping it.

        webView.setWebViewClient(null);
        view().removeView(webView);
        webView.destroy();
        // Later callbacks and nav actions check for null and return early after this.
        webView = null;
    }

    @Override
    public ActionBar getActionBar()
    {
        // Below API 11 there is no action bar, so callers must handle null.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? super.getActionBar() : null;
    }

    /**
     * Go back one page.
     */
    private void goBack()
    {
        if (webView != null)
        {
            webView.goBack();
            // History state is not updated right after goBack returns, so the buttons are
            // refreshed shortly afterwards.
            scheduleNavButtonUpdate();
        }
    }

    /**
     * Go forward one page.
     */
    private void goForward()
    {
        if ( webView != null )
        {
            webView.goForward();
            scheduleNavButtonUpdate();
        }
    }

    private void scheduleNavButtonUpdate()
    {
        // Delay is passed in seconds.
        float kLoadDelay = 0.1f; // .1 seconds
        // give buttons time to enable
        Dispatch.performSelectorAfterDelay(this, "enableNavButtons", null, kLoadDelay);
    }


    /*       Setup the WebView       */

    @SuppressWarnings("deprecation")
    protected void configureWebView()
    {
        // Enable remote WebView debugging for debuggable builds on KitKat and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            Context context = getContext();
            if (context != null)
            {
                // The application context is used so the debuggable flag reflects the app, not the
                // activity.
                context = context.getApplicationContext();
                if (context != null)
                {
                    ApplicationInfo appInfo = context.getApplicationInfo();
                    if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        {
                            android.webkit.WebView.setWebContentsDebuggingEnabled(true);
                        }
                    }
                }
            }
        }

        // Javascript on by default
        webView.getSettings().setJavaScriptEnabled(true);
        // Installs the inner client, which handles link interception, titles and error pages.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage)
            {
                Helper.Log("Internal browser web console %s - %s (line %d) - %s",
                        consoleMessage.messageLevel().name(),
                        consoleMessage.sourceId(),
                        consoleMessage.lineNumber(),
                        consoleMessage.message());

                // Returning false leaves default console handling in place as well.
                return false;
            }
        });
    }

    private class WebViewClient extends android.webkit.WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String urlString)
        {
            boolean result = false;

            // This method is called when links are clicked in the WebView.
            // If the user has enabled external links opening in a browser, they are
            // opened in Application.openURL, otherwise the page loads as normal.

            if ( linksOpenInExternalBrowser )
            {
                Application.openURL(URLUtils.URLWithString(urlString));
                result = true;
            }

            return result;
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url)
        {
            // Set the title from the webpage, or blank if there is no title

            if (webView == null)
            {
                return;
            }

            if (getActionBar() != null)
            {
                // Cleared first so a page without a title, or an older device without
                // evaluateJavascript, shows a blank title.
                getActionBar().setTitle("");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    // The result arrives as a JSON value, so a string title is quoted and a
                    // missing one is "null".
                    webView.evaluateJavascript("document.title", new ValueCallback<String>()
                    {
                        @Override
                        public void onReceiveValue(String title)
                        {
                            if (title == null)
                            {
                                title = "";
                            }
                            if (title.contentEquals("null"))
                            {
                                title = "";
                            }

                            // Example: the value "\"Home\"" becomes "Home"; the length check keeps
                            // a lone quote unchanged.
                            if (title.length() > 1 && title.startsWith("\"") && title.endsWith("\""))
                            {
                                // Remove any leading/trailing quotes.

                                title = title.substring(1, title.length() - 1);
                            }

                            getActionBar().setTitle(title);
                        }
                    });
                }
            }

            // The original URL is used, so the Browse action opens the requested address rather
            // than a redirect target.
            activeUrl = URLUtils.URLWithString(webView.getOriginalUrl());

            scheduleNavButtonUpdate();
        }

        @Override
        public void onReceivedError (android.webkit.WebView view, int errorCode, String description, String failingUrl)
        {
            // Refresh the nav buttons and show the error page
            if (webView == null)
            {
                return;
            }

            scheduleNavButtonUpdate();

            String template = errorMessageTemplate != null ? errorMessageTemplate : "<html><style>body { font-size:26pt; }</style><body><p>%s</p></body></html>";

            // The template must contain exactly one %s for the description; other format
            // specifiers make String.format fail.
            String htmlString = String.format(template, description);

            // Loading the error page adds a history entry, which is why the nav buttons are
            // refreshed.
            webView.loadDataWithBaseURL("", htmlString, null, null, null);
        }
    }
}
