/*
 * Turns an AuthError into a localized message, may show it as an alert, and always logs it. A
 * known error code chooses the message. A hook on the shared DocumentManager, found through
 * reflection, can veto the alert.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AuthHelper {

    /**
     * Codes not handled below, such as -3, leave message null, so no alert is shown and only the
     * log line is written.
     */
    public static void displayAuthError(AuthError authError)
    {
        String title = null;
        String message = null;
        if (authError.code() == -2)
            message = StringUtils.getLocalizedString("pugpig_autherror_networkfailure", "We were unable to connect to the network.");
        else if (authError.code() == -4)
            message = StringUtils.getLocalizedString("pugpig_autherror_subscriptionexpired", "Your subscription has expired.");
        else if (authError.code() == -5)
            message = StringUtils.getLocalizedString("pugpig_autherror_productunavailable", "This item is not yet available for purchase.");
        else if (authError.code() == -6)
            message = StringUtils.getLocalizedString("pugpig_autherror_productaccessexpired", "You do not have access to this item.");
        else if (authError.code() == -8)
            message = StringUtils.getLocalizedString("pugpig_autherror_purchasingdisabled", "In-App purchasing has been disabled.");
        else if (authError.code() == -9)
            message = StringUtils.getLocalizedString("pugpig_error_no_internet_connection",  "No internet connection available. Please connect to a Wi-Fi or mobile data network.");
        else if (authError.code() == -1)
        {
            // For -1 the detail comes from the custom message first, then from the original
            // error's localized message, and falls back to the generic text when both are null.
            String details = authError.customMessage();
            if (details == null && authError.originalError() != null)
                details = authError.originalError().getLocalizedMessage();
            if (details == null)
                message = StringUtils.getLocalizedString("pugpig_autherror_unknown", "There was a problem with the authorisation service.");
            else
                message = String.format(StringUtils.getLocalizedString("pugpig_autherror_unknown_detailed", "There was a problem with the authorisation service: %s"), details);
        }

        if (!authError.shouldSuppressDisplay() && message != null)
        {
            title = StringUtils.getLocalizedString("pugpig_title_authorisation_failed", "Authorisation Failed");
            boolean display = true;
            try
            {
                DocumentManager documentManager = DocumentManager.sharedManager();
                // getDeclaredMethod finds the method only when the runtime class itself declares
                // it, not when it is inherited. If the method is missing or throws, display stays
                // true.
                Method method = documentManager.getClass().getDeclaredMethod("shouldDisplayError", new Class[]{Exception.class, String.class, String.class});
                method.setAccessible(true);
                display = (Boolean)method.invoke(documentManager, authError, title, message);
            }
            catch (NoSuchMethodException eNone) {}
            catch (IllegalAccessException eAccess) {}
            catch (InvocationTargetException eInvoke) {}

            if (display)
            {
                AlertView alertView = new AlertView(title, message, null, StringUtils.getLocalizedString("pugpig_button_ok", "OK"), null);
                alertView.show();
            }
        }

        // Null parts are logged as empty strings. A suppressed -4, for example, has no title and
        // logs "[Your subscription has expired.]".
        Helper.Log("Authorisation error: %s, [%s%s%s]", authError.getLocalizedMessage(), title == null ? "" : title, title == null ? "" : ", ",  message == null ? "" : message);
    }
}
