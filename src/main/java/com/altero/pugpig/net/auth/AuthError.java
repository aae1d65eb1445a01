package com.altero.pugpig.net.auth;

/**
 * An authorisation failure. Codes, as AuthHelper shows them: -1 unknown (with an optional custom
 * message), -2 network failure, -3 purchase cancelled, -4 subscription expired, -5 product
 * unavailable, -6 product access expired, -7 sign-in failed, -8 purchasing disabled, -9 no
 * internet connection.
 */
public class AuthError extends Exception
{
    private final int code;
    private final String customMessage;
    private final boolean suppressDisplay;

    public AuthError(int code)
    {
        this(code, null, null, false);
    }

    /**
     * suppressDisplay keeps AuthHelper from showing an alert (the error is still logged).
     */
    public AuthError(int code, String customMessage, Throwable originalError, boolean suppressDisplay)
    {
        // getMessage is never null: with no custom message it reads "Authorisation error -2" for
        // code -2, while customMessage() still returns null.
        super(customMessage != null ? customMessage : "Authorisation error " + code, originalError);
        this.code = code;
        this.customMessage = customMessage;
        this.suppressDisplay = suppressDisplay;
    }

    public int code()
    {
        return code;
    }

    public String customMessage()
    {
        return customMessage;
    }

    public Throwable originalError()
    {
        // The cause given to the constructor, null when none was.
        return getCause();
    }

    public boolean shouldSuppressDisplay()
    {
        return suppressDisplay;
    }
}
