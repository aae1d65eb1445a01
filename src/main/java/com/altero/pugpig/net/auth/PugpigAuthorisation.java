package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Access through the publisher's own account server. Each endpoint is a format string given
 * URL-encoded values: sign-in the user id and password, renew the active token, verify the active
 * token and the product identifier (the temporary access endpoint is not used). Sign-in and
 * renew answer {@code <token value="..."/>}, whose {@code <userinfo scheme="...">value</userinfo>}
 * children become userInfo, or {@code <error status="..." message="..."/>}; verify answers with
 * credentials as the stores' receipt endpoints do. With shouldPostRequests the query part of the
 * URL is sent as a form POST. While a token is held every product counts as purchased: the server
 * decides what verify hands out.
 */
public class PugpigAuthorisation implements Authorisation {
    String signInEndpoint;
    String renewEndpoint;
    String verifyEndpoint;
    boolean shouldPostRequests;
    String activeToken;
    Dictionary userInfo;

    /**
     * temporaryEndpoint is accepted but not kept; returns this.
     */
    public Object initWithEndpoints(String signInEndpoint, String renewEndpoint, String verifyEndpoint, String temporaryEndpoint,
                                    boolean shouldPostRequests) {
        this.signInEndpoint = signInEndpoint;
        this.renewEndpoint = renewEndpoint;
        this.verifyEndpoint = verifyEndpoint;
        this.shouldPostRequests = shouldPostRequests;
        return this;
    }

    /** Scheme URI to the list of its values, from the last token answer; null when signed out. */
    public Dictionary userInfo() {
        return userInfo;
    }

    /** The completion gets null on success, else the error (-7 when the server refuses). */
    public void signIn(String userid, String password, RunnableWith<AuthError> completion) {
        // Values fill the format in order, user id then password, each URL-encoded: "a b@c"
        // becomes "a+b%40c".
        requestToken(String.format(signInEndpoint, encode(userid), encode(password)), completion);
    }

    public void renew(RunnableWith<AuthError> completion) {
        // Call only while a token is held; the token is the format's single value.
        requestToken(String.format(renewEndpoint, encode(activeToken)), completion);
    }

    public void logout() {
        // Only local state is cleared and no request is sent; a restore change is posted, as after
        // a sign-in.
        activeToken = null;
        userInfo = null;
        postChange(ChangeType.restore);
    }

    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        return activeToken != null;
    }

    public void requestCredentialsForProductIdentifier(final String productIdentifier, final AuthCompletionHandler authCompletionHandler) {
        // Without a token the handler runs at once, on the caller's thread, with -7.
        if (activeToken == null) {
            authCompletionHandler.run(productIdentifier, null, null, null, new AuthError(-7));
            return;
        }
        // The verify format gets the token first, then the product identifier.
        send(String.format(verifyEndpoint, encode(activeToken), encode(productIdentifier)), new AsynchronousDownloadCompletionHandler() {
            public void run(URLResponse response, byte[] data, Exception error) {
                readCredentials(productIdentifier, data, error, authCompletionHandler);
            }
        });
    }

    /**
     * Reads a credentials answer: a non-empty userid and password and/or header elements win, even
     * beside an error. Otherwise the error status PurchaseCancelled gives -3, SubscriptionExpired -4,
     * any other answer -1 with the error's message, and no answer -2.
     */
    static void readCredentials(String productIdentifier, byte[] data, Exception error, AuthCompletionHandler handler) {
        int errorCode = -2;
        String message = null;
        // A body that comes with a transport error is ignored and gives -2.
        if (data != null && error == null) {
            errorCode = -1;
            XMLDOMParser parser = (XMLDOMParser) new XMLDOMParser().initWithData(data);
            String status = parser.stringFromQuery("//error/@status");
            message = parser.stringFromQuery("//error/@message");
            // Statuses match ignoring case; any other status, or none, stays -1.
            if ("PurchaseCancelled".equalsIgnoreCase(status)) errorCode = -3;
            else if ("SubscriptionExpired".equalsIgnoreCase(status)) errorCode = -4;
            String userid = parser.stringFromQuery("/credentials/userid");
            String password = parser.stringFromQuery("/credentials/password");
            Dictionary headers = parser.dictionaryFromQuery("/credentials/header", "@name");
            // User id and password count only together and non-empty; one header is enough alone.
            // Credentials win over an error element in the same answer.
            if ((userid != null && password != null && userid.length() > 0 && password.length() > 0) || headers.count() > 0) {
                // Headers go out as null when empty; user id and password may then be null.
                handler.run(productIdentifier, userid, password, headers.count() > 0 ? headers : null, null);
                return;
            }
        }
        handler.run(productIdentifier, null, null, null, new AuthError(errorCode, message, error, false));
    }

    private void requestToken(String url, final RunnableWith<AuthError> completion) {
        send(url, new AsynchronousDownloadCompletionHandler() {
            public void run(URLResponse response, byte[] data, Exception error) {
                // Stays -2 (network failure) unless a body arrives with no error.
                AuthError authError = new AuthError(-2, null, error, false);
                if (data != null && error == null) {
                    XMLDOMParser parser = (XMLDOMParser) new XMLDOMParser().initWithData(data);
                    String token = parser.stringFromQuery("/token/@value");
                    // A missing or empty value gives -7 with the message of a root error element
                    // only, and keeps the previous token and user info.
                    if (token != null && token.length() > 0) {
                        activeToken = token;
                        userInfo = new Dictionary();
                        for (Node node : parser.nodesFromQuery("/token/userinfo")) {
                            String scheme = ((Element) node).getAttribute("scheme");
                            // Repeated schemes collect in order: two userinfo elements with scheme
                            // "s" and texts "a", "b" give s → [a, b].
                            ArrayList<String> values = (ArrayList<String>) userInfo.objectForKey(scheme);
                            if (values == null) userInfo.setObject(values = new ArrayList<String>(), scheme);
                            values.add(node.getTextContent());
                        }
                        authError = null;
                    }
                    else authError = new AuthError(-7, parser.stringFromQuery("/error/@message"), null, false);
                }
                // Listeners hear the change before the completion runs.
                postChange(authError == null ? ChangeType.restore : ChangeType.error);
                completion.run(authError);
            }
        });
    }

    private void postChange(ChangeType type) {
        Dictionary dict = new Dictionary();
        dict.setObject("Pugpig", "provider");
        dict.setObject(type, "type");
        NotificationCenter.postNotification("KGAuthChangeNotification", this, dict);
    }

    private void send(String urlString, AsynchronousDownloadCompletionHandler handler) {
        int query = urlString.indexOf('?');
        // GET when posting is off or there is no query; otherwise "h/p?a=1&b=2" becomes a POST to
        // "h/p" with body "a=1&b=2".
        if (!shouldPostRequests || query < 0) {
            new AsynchronousDownloader().initWithRequest(new URLRequest(URLUtils.URLWithString(urlString), false, 30), handler);
            return;
        }
        new PostDownloader(urlString.substring(query + 1)).initWithRequest(
                new URLRequest(URLUtils.URLWithString(urlString.substring(0, query)), false, 30), handler);
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /** Sends the form body as a POST in place of a GET. */
    static class PostDownloader extends AsynchronousDownloader {
        private final String body;

        PostDownloader(String body) {
            this.body = body;
        }

        @Override
        protected InputStream connect() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) originalRequest.URL().openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            // The body is the query as formatted, already URL-encoded, so it is written as is.
            out.write(body.getBytes("UTF-8"));
            out.close();
            int statusCode = connection.getResponseCode();
            response = new URLResponse(statusCode, new Dictionary());
            // From 400 up the error body is read, so the handler still gets the server's answer as
            // data.
            return statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        }
    }
}
