package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

/**
 * Receives the outcome of Authorisation.requestCredentialsForProductIdentifier: credentials
 * (userid and password and/or headers) with a null error, or an error.
 */
public interface AuthCompletionHandler
{
    /**
     * On error the credential arguments are null; headers is null when none were given.
     */
    void run(String identifier, String userid, String password, Dictionary headers, AuthError error);
}
