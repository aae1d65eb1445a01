/*
 * Reads a property list named Config from the app's assets into a dictionary and answers typed
 * questions about it. sharedConfig builds one instance lazily, and setSharedConfig can replace it.
 * Most accessors go through objectForKey and a cast helper that turns a missing key into null,
 * false, an empty dictionary or an empty list. Feature flags live in a nested Features dictionary.
 * Pane-model settings, taken from a document category or from each page's properties, are turned
 * into a pane partitioning class. Values cached on the instance, and the static debug flag, are
 * read once and never refreshed.
 */
package com.altero.pugpig.ui;

import android.util.Log;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

public class PPConfig {
    /**
     * Root dictionary of the loaded list. After initWithListNamed it is never null, because a
     * failed or missing load is replaced by an empty Dictionary, so accessors can call
     * objectForKey on it without a check.
     */
    private Dictionary _configDict;

    public Object init()
    {
        // Returns this rather than void so a new instance can be built and loaded in one
        // expression, as sharedConfig does.
        return initWithListNamed("Config");
    }
    private Object initWithListNamed(String named)
    {
        if (this != null)  {
            
            // Points at the .plist of the given name under the Android asset root.
            URL configURL = URLUtils.URLWithString("file:///android_asset/"+named + ".plist");
            _configDict = (Dictionary)PropertyList.withContentsOfURL(configURL);
        }
        // A missing or unparseable file leaves every key absent instead of leaving the field null.
        if (_configDict == null)
        {
            _configDict = new Dictionary();
        }
        return this;
    }
    /**
     * Created on the first sharedConfig call; every later call returns the same instance until
     * setSharedConfig replaces it.
     */
    private static PPConfig PPSharedConfig = null;
    
    public static PPConfig sharedConfig()
    {
            
        if (PPSharedConfig == null)
        {
            PPSharedConfig = (PPConfig)new PPConfig().init();
        }
        return PPSharedConfig;
        
    }
    public static void setSharedConfig(PPConfig config){
        PPSharedConfig = config;
    }
    public ArrayList endpoints()
    {
        // arrayForKey gives a new empty list when the key is absent.
        return arrayForKey("OPDS Feeds");
    }
    public ArrayList authProviders()
    {
        return arrayForKey("Authorisation");
    }
    public String urbanAirshipKey()
    {
        return stringForKey("Urban Airship Key");
    }
    public String urbanAirshipSecret()
    {
        return stringForKey("Urban Airship Secret");
    }
    public String googleAnalyticsTrackingID()
    {
        String trackingID = stringForKey("Google Analytics Tracking ID");
        // An empty string is turned into null, so callers only need a null check.
        if (trackingID == null || trackingID.equals(""))
            trackingID = null;
        return trackingID;
    }
    public Dictionary analyticsDictionary()
    {
        // dictionaryForKey never returns null because castDictionary substitutes an empty
        // Dictionary, so in practice it is emptiness that triggers the fallback.
        Dictionary params = dictionaryForKey("Analytics");
        
        if (params == null || params.map().isEmpty())
        {
            params = new Dictionary();
            // Fall back to the deprecated root level tracking ID
            String trackingID = googleAnalyticsTrackingID();
            if (trackingID != null && !trackingID.equals(""))
            {
                String msg = "Storing the Google Analytics tracking ID at the root level is deprecated, please make the key a child of a \\\"GoogleAnalytics\\\" dictionary inside the root level \\\"Analytics\\\" dictionary";
                android.util.Log.w("WARNING", msg);
                Dictionary analyticsParams = new Dictionary();
                analyticsParams.setObject(trackingID, "Google Analytics Tracking ID");
                // The result is either the configured Analytics dictionary, an empty one, or one
                // holding a nested dictionary under KGGoogleAnalytics with the root-level tracking
                // ID.
                params.setObject(analyticsParams, "KGGoogleAnalytics");
                
            }
        }
        return params;
        
    }
    
    public Dictionary pushProviderDictionary()
    {
        // A non-empty Push Provider dictionary is returned as is; otherwise one is built from the
        // root key and secret.
        Dictionary params = dictionaryForKey("Push Provider");
        
        if (params == null || params.map().isEmpty())
        {
            params = new Dictionary();
            String uaSecret = urbanAirshipSecret();
            String uaKey = urbanAirshipKey();
            // The fallback is skipped only when both values are missing or empty; if just one is
            // present, both are still stored, so the other may be null or empty.
            if ((uaSecret == null || uaSecret.equals("")) && (uaKey == null || uaKey.equals("")))
            {
                Log.w("WARNING","The Urban Airship key/secret is missing");
                
            }
            else
            {
                params.setObject(uaSecret, "Urban Airship Secret");
                params.setObject(uaKey, "Urban Airship Key");
            }
        }
        
        return params;
    }
    
    public ArrayList<Dictionary> filterProviders()
    {
        // Unlike arrayForKey, this returns null when Filters is absent, and a value that is not a
        // list fails the cast.
        Object value = this._configDict.objectForKey("Filters");
        return (ArrayList) value;
    }
    
    public boolean promptForRating()
    {
        // Plain feature flags read as false when the key is absent from Features.
        return castBoolean(featureForKey("Prompt For Rating"));
    }
    
    public boolean enableTextResize()
    {
        return castBoolean(featureForKey("Enable Text Resize"));
    }
    
    public boolean enableNightMode()
    { return castBoolean(featureForKey("Enable Night Mode")); }
    public boolean enableSearch()
    { return castBoolean(featureForKey("Enable Search")); }
    
    public boolean enableReset()
    { return castBoolean(featureForKey("Enable Reset")); }
    public boolean enableShopping()
    { return castBoolean(featureForKey("Enable Shopping")); }
    
    // Enabled unless the feature is explicitly turned off
    public boolean enableThumbnailToolbarButton()
    {
        
        Object value = featureForKey("Enable Thumbnail Toolbar Button");
        // The null check tells an absent key, which defaults to on, from an explicit false.
        if (value == null)
        {
            return true;
        }
        return castBoolean(value);
        
    }
    
    
    // Enabled unless the feature is explicitly turned off
    public boolean enableScrapbooking()
    {
        
        Object value = featureForKey("Enable Scrapbooking");
        if (value == null)
        {
            return true;
        }
        return castBoolean(value);
        
    }
    
    // Enabled unless the feature is explicitly turned off
    public boolean enableSynopsis()
    {
        
        Object value = featureForKey("Enable Synopsis");
        if (value == null)
        {
            return true;
        }
        return castBoolean(value);
        
    }
    
    // Toolbar visibility: Can be 0, 1, 2 or string: "Auto", "AutoTop", "Always". Other values are defaulted to Auto.
    public PPToolbarVisibility toolbarVisibility()
    {
        // Absent values and unrecognised strings keep Auto. Strings are compared
        // case-insensitively. A number is cast to Integer and used as an index into the enum's
        // declaration order, so 1 selects the second constant.
        PPToolbarVisibility result = PPToolbarVisibility.Auto;
        Object vis = featureForKey("Toolbar Visibility");
        if (vis != null) {
            if (Number.class.isAssignableFrom(vis.getClass()))
            {
                result = PPToolbarVisibility.values()[((Integer)vis).intValue()];
            }
            else if (String.class.isAssignableFrom(vis.getClass()))
            {
                if(((String) vis).toUpperCase().equals("AUTO"))  result = PPToolbarVisibility.Auto;
                else if(((String) vis).toUpperCase().equals("AUTOTOP"))  result = PPToolbarVisibility.AutoTop;
                else if(((String) vis).toUpperCase().equals("ALWAYS"))  result = PPToolbarVisibility.Always;
                
            }
        }
        return result;
    }
    
    public int returnToFrontPageTimeoutInSeconds()
    {
        int result = 0;
        Object timeout = featureForKey("Return to front page timeout");
        if (timeout != null)
        {
            // The value must be an Integer; an absent key gives 0.
            result = ((Integer)timeout).intValue();
        }
        return result;
    }
    
    public boolean hidePoweredByPugpig()
    {
        // Read from the root dictionary, not from Features.
        return booleanForKey("Hide Powered By Pugpig");
    }
    /**
     * Null until the first continuousPublishing call, then fixed for the life of this instance.
     */
    private Boolean _continuousPublishing = null;
    
    public boolean continuousPublishing()
    {
        if (_continuousPublishing == null)
        {
            String mode = castString(featureForKey("Mode"));
            // Only a Mode of continuous, in any letter case, enables it; an absent Mode gives
            // false.
            _continuousPublishing = (mode != null && mode.toLowerCase().equals("continuous"));
        }
        return _continuousPublishing;
    }
    
    public Class paneManagerClassForDocument(Document doc) {
        Class managerClass;
        
        managerClass = SinglePanePartitioning.class;
        
        String paneModelKey = "http://schema.pugpig.com/pane_model";
        // The scheme is the pane-model category on the document. A value of horizontal or
        // vertical, in any case, picks a variable partitioning; anything else, or no category,
        // keeps single-pane.
        String value  = doc.categoryWithScheme(paneModelKey);
        
        if (value != null){
            value = value.toUpperCase();
            if (value.equals("HORIZONTAL")) {
                managerClass = VariablePanePartitioning.class;
            }
            else if (value.equals("VERTICAL")) {
                managerClass = VerticalVariablePanePartitioning.class;
            }
        }
        
        return managerClass;
    }
    
    public Class paneManagerForDatasource(DocumentExtendedDataSource datasource)
    {
        // Each page's model is tallied first, then the winning model is mapped to a partitioning
        // class; Scrolling maps to SinglePanePartitioning.
        return paneManagerForModel(paneModelForDataSource(datasource));
    }
    
    private Class paneManagerForModel(PPPaneModel model)
    {
        Class manager = SinglePanePartitioning.class;
        if (model == PPPaneModel.Horizontal)
        {
            manager = VariablePanePartitioning.class;
        }
        else if (model == PPPaneModel.Vertical)
        {
            manager = VerticalVariablePanePartitioning.class;
        }
        return manager;
    }
    
    // Counts the pane model of every page; more vertical than horizontal pages gives vertical,
    // otherwise any horizontal page gives horizontal
    private PPPaneModel paneModelForDataSource(DocumentExtendedDataSource dataSource)
    {
        // A null data source or zero pages leaves Scrolling.
        PPPaneModel result = PPPaneModel.Scrolling;
        
        if (dataSource != null)
        {
            int horizontalRuns = 0;
            int verticalRuns = 0;
            
            // Each page is queried once, so the cost grows with the page count.
            for (int page = 0; page < dataSource.numberOfPages(); page++)
            {
                PPPaneModel paneModel = paneModelForPage(page,dataSource);
                
                if (paneModel == PPPaneModel.Horizontal)
                    horizontalRuns++;
                else if (paneModel == PPPaneModel.Vertical)
                    verticalRuns++;
            }
            
            // A tie goes to horizontal: with 3 vertical and 3 horizontal pages the result is
            // Horizontal, and with 4 vertical and 3 horizontal it is Vertical.
            if (verticalRuns > horizontalRuns)
                result = PPPaneModel.Vertical;
            else if (horizontalRuns > 0)
                result = PPPaneModel.Horizontal;
            
        }
        
        return result;
    }
    
    private PPPaneModel paneModelForPage(int page, DocumentExtendedDataSource dataSource) {
        PPPaneModel result = PPPaneModel.Scrolling; // Default for missing, unknown or null is a scrolling mode.
        
        if (dataSource != null)
        {
            ArrayList paneModels = dataSource.propertiesForPageNumber(page, "http://schema.pugpig.com/pane_model");
            if (paneModels!= null && paneModels.size() > 0)
            {
                // Only the first property value is used; later ones are ignored.
                Object paneModel = paneModels.get(0);
                if (paneModel != null){
                    if (Number.class.isAssignableFrom(paneModel.getClass()))
                    {
                        // Numbers index PPPaneModel in declaration order, as toolbarVisibility
                        // does.
                        result = PPPaneModel.values()[((Integer)paneModel).intValue()];
                    }
                    else if (String.class.isAssignableFrom(paneModel.getClass()))
                    {
                        // Only horizontal and vertical are matched, in any letter case; any other
                        // string stays Scrolling.
                        if(((String) paneModel).toUpperCase().equals("HORIZONTAL"))  result = PPPaneModel.Horizontal;
                        else if(((String) paneModel).toUpperCase().equals("VERTICAL"))  result = PPPaneModel.Vertical;
                        
                    }
                }
            }
        }
        
        return result;
    }
    
    // Get version without the unique ID
    public static String versionString() {
        String name = versionName();
        // Splitting on a space followed by an opening parenthesis keeps the text before it, so a
        // name of the form "a (b)" gives "a"; a name without that separator is returned whole.
        String[] parts = name.split(" \\(");
        return parts[0];
    }
    
    public static String versionName() {
        return "1.4.2 (4b9631a)";
    }
    
    // Generic accessors on the top level config dictionary
    public Object objectForKey(Dictionary dict, String key) {
        // A null dictionary gives null instead of failing, so callers can pass a nested dictionary
        // that may be missing.
        return dict == null ? null : dict.objectForKey(key);
    }
    
    private String castString(Object value) {
        return (String) value;
    }
    
    private boolean castBoolean(Object b) {
        // Absent means false; a value that is not a Boolean fails the cast with
        // ClassCastException.
        return (b != null && ((Boolean) b).booleanValue());
    }
    
    private Dictionary castDictionary(Object d) {
        Dictionary dict = (Dictionary) d;
        // Replacing null with an empty Dictionary lets chained lookups such as featureForKey skip
        // null checks.
        if (d == null) dict  = new Dictionary();
        return dict;
    }
    
    public String stringForKey(String key) {
        return castString(objectForKey(_configDict,key));
    }
    
    /**
     * Package-private; used for root-level flags by hidePoweredByPugpig and showDebugLog.
     */
    boolean booleanForKey(String key) {
        return castBoolean(objectForKey(_configDict,key));
    }
    
    private Dictionary dictionaryForKey(String key) {
        return castDictionary(objectForKey(_configDict,key));
    }
    
    private String stringFromDictioneryForKey(String dictKey, String key) {
        Dictionary container = dictionaryForKey(dictKey);
        Object value = container.objectForKey(key);
        // Both a missing value and an empty string come back as null.
        return ((value == null || ((String)value).length() == 0) ? null : (String) value);
    }
    
    private Object featureForKey(String key) {
        // Without a Features dictionary every feature reads as null, which the callers then map to
        // their own defaults.
        return castDictionary(_configDict.objectForKey("Features")).objectForKey(key);
    }
    
    
    public ArrayList arrayForKey(String key) {
        Object value = _configDict.objectForKey(key);
        // A missing key gives a fresh empty list, so changes to it are not stored in the config.
        return (value == null ? new ArrayList() : (ArrayList) value);
    }
    
    /**
     * Static and read from sharedConfig on the first call, so replacing the shared config later
     * does not change it.
     */
    private static Boolean _showDebugLog = null;
    public static boolean showDebugLog()  {
        if (_showDebugLog == null)
        {
            _showDebugLog = Boolean.valueOf(sharedConfig().booleanForKey("Show Debug Log"));
            // The message is logged once, when the flag is first resolved as on.
            if (_showDebugLog.booleanValue()) Helper.Log( "Debug logging turned on");
        }
        
        return _showDebugLog.booleanValue();
    }
    
}
