/*
 * Static helpers around Application. Package and version names are read from the PackageManager,
 * with placeholder strings when the lookup throws. Initialisation and protocol registration are
 * passed straight through. ViewControllerHelper's static isPresenting flag is read by reflection.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.lang.reflect.Field;

public class PPAppUtils
{
    public static String packageName()
    {
        // Any exception, including one from a context that was never set, leaves this placeholder
        // as the result.
        String packageName = "Unspecified Package";
        try
        {
            PackageInfo pinfo = Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0);
            packageName = pinfo.packageName;
        }
        catch (Exception e)
        {

        }
        return packageName;
    }

    public static String versionName()
    {
        String versionName = "Unspecified Version";

        try
        {
            PackageInfo pinfo = Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0);
            versionName = pinfo.versionName;
        }
        catch (Exception e)
        {

        }
        return versionName;
    }

    public static void initialiseFromActivity(final Activity activity)
    {
        Application.initialiseFromActivity(activity);
    }

    public static void initialise(Context context)
    {
        Application.initialise(context);
    }

    public static void registerProtocolHandler(String protocolScheme)
    {
        // Registers the scheme with PugpigStreamHandler, the same handler class
        // Application.initialise uses for "pugpig" and "mailto".
        Application.registerProtocolHandler(protocolScheme, PugpigStreamHandler.class);
    }

    public static boolean topViewControllerIsPresenting()
    {
        boolean val = false;
        try
        {
            Field isPresentingField = ViewControllerHelper.class.getDeclaredField("isPresenting");
            isPresentingField.setAccessible(true);
            // Passing null to getBoolean works only because the field is static; a missing field
            // or an access failure leaves false.
            val = isPresentingField.getBoolean(null);
        }
        catch (NoSuchFieldException e)
        {

        }
        catch (IllegalAccessException e)
        {

        }

        return val;
    }
}
