/*
 * Adds server sign-out to the parent token authorisation, plus settable provider name,
 * parameter-name and formatting strings. On logout it first fires an asynchronous request to a
 * sign-out URL built from the active token, then runs the parent logout. The sign-out endpoint is
 * set only through initWithEndpoints or its setter; if it is never set, logout skips the server
 * call.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.net.URLEncoder;

public class PPPugpigAuthorisation extends PugpigAuthorisation {
    String signOutEndpoint;
    public String providerName;
    public String userIDParameter;
    public String passwordParameter;
    public String parameterFormatting;

    /**
     * Passes the five shared settings to the parent, stores the sign-out endpoint, and returns
     * this so the call can be chained.
     */
    public Object initWithEndpoints(String signInEndpoint, String renewEndpoint, String verifyEndpoint, String temporaryEndpoint,
                                        String signOut, boolean shouldPostRequests) {
        super.initWithEndpoints(signInEndpoint, renewEndpoint, verifyEndpoint, temporaryEndpoint, shouldPostRequests);
        setSignOutEndpoint(signOut);
        return this;
    }

    public String activeToken() {
        return activeToken;
    }

    /**
     * Sign-out runs before super.logout() so the request is built from the token as it stands
     * before the parent logout runs.
     */
    public void logout() {
        signOutOfServer();
        super.logout();
    }

    void signOutOfServer() {
        try {
            // Nothing is sent when either the endpoint or the token is null or empty.
            if ( (signOutEndpoint == null) ||
                 (signOutEndpoint.equals("")) ||
                 (activeToken == null) ||
                 (activeToken.equals(""))
               )
            {
                return;
            }

            String urlString = String.format(this.signOutEndpoint, URLEncoder.encode(this.activeToken));
            URL url = URLUtils.URLWithString(urlString);
            URLRequest urlRequest = new URLRequest(url, false, 30);

            // Fire-and-forget request; the response is ignored
            AsynchronousDownloader downloader = new AsynchronousDownloader();
            downloader.initWithRequest(urlRequest, new AsynchronousDownloadCompletionHandler() {
                public void run(URLResponse urlResponse, byte[] data, Exception error) {
                }
            });
        }
        catch (Exception ex) { }
    }

    void setSignOutEndpoint(String signOutEndpoint) {
        this.signOutEndpoint = signOutEndpoint;
    }

    String signOutEndpoint() {
        return this.signOutEndpoint;
    }

    void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    void setUserIDParameter(String userIDParameter) {
        this.userIDParameter = userIDParameter;
    }

    void setPasswordParameter(String passwordParameter) {
        this.passwordParameter = passwordParameter;
    }

    void setParameterFormatting(String parameterFormatting) {
        this.parameterFormatting = parameterFormatting;
    }
}
