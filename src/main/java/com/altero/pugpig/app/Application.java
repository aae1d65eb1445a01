package com.altero.pugpig.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PugpigURLCacheProtocol;
import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.net.documenttype.EPUBDocumentType;
import com.altero.pugpig.net.documenttype.HTMLManifestDocumentType;
import com.altero.pugpig.net.documenttype.OPFPackageDocumentType;
import com.altero.pugpig.net.documenttype.PugpigPackageDocumentType;
import com.altero.pugpig.sharing.FileProvider;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;

/**
 * Static holder for app-wide state; most accessors return null until initialise has run.
 */
public class Application {
	
	// Global notifications
	
	public static String 
		DidEnterBackgroundNotification		= "UIApplicationDidEnterBackgroundNotification",
		WillEnterForegroundNotification		= "UIApplicationWillEnterForegroundNotification",
		DidFinishLaunchingNotification		= "UIApplicationDidFinishLaunchingNotification",
		DidBecomeActiveNotification			= "UIApplicationDidBecomeActiveNotification",
		WillResignActiveNotification		= "UIApplicationWillResignActiveNotification",
		WillTerminateNotification			= "UIApplicationWillTerminateNotification";

	/**
	 * Guards initialise so that the stream handler factory, which the JVM accepts only once, is
	 * never set twice.
	 */
	private static boolean				initialised = false;

	/** The app's one SharedPreferences file, whichever start (application or activity) comes first. */
	static final String					PREFERENCES_NAME = "com.altero.pugpig.products.StartViewController";
	
	// Top of the view controller / activity stack
	static ViewController				topViewController = null;
	public static Activity				topActivity = null;

	// Populated via Android manifest
	static ApplicationDelegate			delegate = null;
	
	// Initialised from context/activity on initialisation
	private static WeakReference<Context>
										context = null;
	private static SharedPreferences	preferences = null;
	private static Configuration		configuration = null;
	private static File					filesDir;
	private static AssetManager			assets;
	private static LicenceManager		licenseManager = LicenceManager.getInstance();
	
	// Cached queries
	private static String				versionName = null;
	private static int					deviceWidth, deviceHeight;
	private static boolean				deviceSizeCached = false;

	// Settings
	public static boolean				canOpenExternalApplications = true;

	
	public static ApplicationDelegate delegate() {
		return delegate;
	}
	
	public static ViewController topViewController() {
		return topViewController;
	}
	
	public static Activity topActivity() {
		// Falls back to the top view controller, which is assumed to be an Activity; a controller
		// that is not one throws ClassCastException here.
		return topActivity != null ? topActivity : (Activity)topViewController;
	}
	
	public static Context context() {
		// The context is held weakly, so this can return null once it is collected, and throws
		// NullPointerException before initialisation.
		return context.get();
	}
	
	public static SharedPreferences preferences() {
		return preferences;
	}
	
	public static int orientation() {
		return configuration != null ? configuration.orientation : Configuration.ORIENTATION_UNDEFINED;
	}
	
	public static int screenSize() {
		// The mask keeps only the screen size bits of screenLayout; NORMAL is reported before
		// initialisation.
		return configuration != null ? configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK
				: Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}
	
	public static File filesDir() {
		return filesDir;
	}

	public static AssetManager assets() {
		return assets;
	}
	
	public static int deviceWidth() {
		if (!deviceSizeCached)
			cacheDeviceSize();
		return deviceWidth;
	}
	
	public static int deviceHeight() {
		if (!deviceSizeCached)
			cacheDeviceSize();
		return deviceHeight;
	}
	
	@SuppressWarnings("deprecation")
	private static void cacheDeviceSize() {
		WindowManager wm = (WindowManager)context().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		int width, height;
		
		// Use the raw size if the methods are available
		try {
			// Reflection lets these calls be tried on platforms where the methods may be missing;
			// any failure drops to the older getWidth and getHeight.
			Method gw = Display.class.getMethod("getRawWidth");
			Method gh = Display.class.getMethod("getRawHeight");
			
			width = (Integer)gw.invoke(display);
			height = (Integer)gh.invoke(display);
		}
		catch (Exception ex) {
			width = display.getWidth();
			height = display.getHeight();
		}
		
		// Prefer the real size if the method is available
		try {
			// When getRealSize exists it overrides both earlier results; a failure keeps them.
			Point size = new Point();
			Display.class.getMethod("getRealSize", Point.class).invoke(display, size);
			width = size.x;
			height = size.y;
		}
		catch (Exception ex) {
		}
		
		// Ensure width < height
		if (width > height) {
			int tmp = width;
			width = height;
			height = tmp;
		}
		
		deviceWidth = width;
		deviceHeight = height;
		deviceSizeCached = true;
	}
	
	public static boolean openURL(URL url) {
		try {
			// Build the intent
			Intent intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
			// Clearing the component and the selector means the parsed URI cannot target a
			// component inside this app, directly or through its selector.
			intent.setComponent(null); // Force the intent not to be handled within the app
			intent.setSelector(null);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);

			// Convert to a file provider URL if we have one
			Uri fileProviderURL = FileProvider.externalUriForURL(url);
			// File provider URLs skip the resolver check and the file scheme rule, and the
			// receiver is granted read access to the content.
			if (fileProviderURL != null) {
				String type = URLConnection.guessContentTypeFromName(fileProviderURL.toString());
				intent.setDataAndType(fileProviderURL, type);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			
			// Make sure there's something
			else if (!Application.canOpenExternalApplications ||
					 url.getProtocol() == null ||
					 url.getProtocol().equals("file")) // Files are not opened externally
				return false;
			
			else {
				// Only apps that accept browsable intents count, and false is returned when none
				// would handle the URL.
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				List<ResolveInfo> apps = context().getPackageManager().queryIntentActivities(intent, 0);
				if (apps == null || apps.size() == 0)
					return false;
			}
			
			// Launch it!
			context().startActivity(intent);
			return true;
		}
		catch (URISyntaxException ex) {
			return false;
		}
	}

	public static void registerProtocolHandler(String protocol, Class<? extends URLStreamHandler> handlerClass) {
		PugpigStreamHandlerFactory.registerProtocolHandler(protocol, handlerClass);
	}

	public static void unregisterProtocolHandler(String protocol) {
		PugpigStreamHandlerFactory.unregisterProtocolHandler(protocol);
	}
	
	public static void setNetworkActivityIndicatorVisible(boolean visible) {
		// No-op
	}
	
	/**
	 * Runs only once per process; later calls with another name do not change the preferences
	 * file.
	 */
	static void initialise(Context context, String name) {
		if (!initialised) {
			// Register stream handler factory and protocol handlers
			// The JVM takes a factory once, but a host may load this class again in another class
			// loader (Robolectric does for each differently configured sandbox); then the Error is
			// caught and the factory installed first stays: it serves the same schemes, with the
			// handler classes of the class loader that installed it.
			try {
				URL.setURLStreamHandlerFactory(PugpigStreamHandlerFactory.getInstance());
			}
			catch (Error alreadySet) {
			}
			registerProtocolHandler("kgdoccache", PugpigURLCacheProtocol.Handler.class);
			registerProtocolHandler("pugpig", PugpigStreamHandler.class);
			registerProtocolHandler("mailto", PugpigStreamHandler.class);
			
			// Read application delegate from application meta-data
			try {
				PackageManager packageManager = context.getPackageManager();
				PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
				versionName = packageInfo.versionName;
				
				ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				// The delegate class name comes from application meta-data; a missing entry is a
				// fatal Error, not a silent default.
				String delegateClassName = appInfo.metaData.getString("ApplicationDelegate");
				if (delegateClassName == null)
					throw new Error("ApplicationDelegate not specified in Android manifest");
				
				Object instance = Class.forName(delegateClassName).newInstance();
				// A class that is not an ApplicationDelegate is instantiated and then dropped,
				// leaving delegate null.
				if (instance instanceof ApplicationDelegate)
					delegate = (ApplicationDelegate)instance;
			}
			catch (PackageManager.NameNotFoundException ex) {
				throw new Error(ex);
			}
			catch (ClassNotFoundException ex) {
				throw new Error(ex);
			}
			catch (java.lang.InstantiationException ex) {
				throw new Error(ex);
			}
			catch (IllegalAccessException ex) {
				throw new Error(ex);
			}
			
			// Get reference to context, preferences, configuration and assets
			Application.context = new WeakReference<Context>(context);
			preferences = context.getSharedPreferences(name, 0);
			configuration = context.getResources().getConfiguration();
			filesDir = context.getFilesDir();
			assets = context.getAssets();
			
			// Register default document types
			PugpigPackageDocumentType.register();
			AtomFeedDocumentType.register();
			HTMLManifestDocumentType.register();
			OPFPackageDocumentType.register();
			EPUBDocumentType.register();
			// The PPC types re-register their parents' MIME types; the last registration wins.
			com.altero.pugpig.net.documenttype.SingleFileDocumentType.register();
			com.altero.pugpig.net.documenttype.PPCAtomFeedDocumentType.register();
			com.altero.pugpig.net.documenttype.PPCHTMLManifestDocumentType.register();

			ActivityManager am = (ActivityManager)context().getSystemService(Context.ACTIVITY_SERVICE);
			// The checks run in rising order so the largest matching memory class wins: above 48
			// gives 512 x 512, above 96 gives 1024 x 1024 and ARGB_8888, and above 128 gives -1 x
			// -1.
			if (am.getMemoryClass() > 48) {
				Document.coverImageSizeLimit = new Size(512, 512);
			}

			if (am.getMemoryClass() > 96) {
				Document.coverImageSizeLimit = new Size(1024, 1024);
				BitmapUtils.preferredConfig = Bitmap.Config.ARGB_8888;
			}

			if (am.getMemoryClass() > 128) {
				Document.coverImageSizeLimit = new Size(-1, -1);
			}

			initialised = true;
		}
	}
	
	public static void initialise(Context context) {
		initialise(context, PREFERENCES_NAME);
	}
	
	static void initialiseFromActivity(Activity activity) {
		if (!initialised)
			initialise(activity.getApplicationContext(), PREFERENCES_NAME);
	}
	
	public static String versionName() {
		return versionName == null ? "unknown" : versionName;
	}
	
	/**
	 * initialiseInEditModeForView
	 * 
	 * Initialise basic components so that views using the Application class
	 * can be rendered in edit mode in the IDE.
	 * 
	 * @param	view	A view to give a Context object
	 */
	
	public static void initialiseInEditModeForView(View view) {
		// Marks the application as initialised, so no later full initialise runs in edit mode;
		// only the context is set.
		if (!initialised) {
			// Set flag
			initialised = true;

			// Get reference to context
			Application.context = new WeakReference<Context>(view.getContext());
		}
	}

}
