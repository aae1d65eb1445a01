/*
 * Handles asset download failures for the document held by the start screen and prepares outgoing
 * requests. connectionDidFailWithError counts failures per URL path in failedDownloadURLs; below
 * three failures it schedules requeueAsset with no delay through Dispatch and suppresses the
 * error, and at three it suppresses only image errors. currentDocument() is shared by the failure
 * check and the requeue, so both do nothing useful unless a StartViewController is on top.
 * willSendRequest forces uncompressed responses on older Android and adds Basic auth for the
 * active endpoint.
 */
package com.altero.pugpig.net.newsstand;

import android.os.Build;
import android.util.Base64;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.URLConnection;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;

public class PPDownloadDelegate implements DocumentManager.DownloadDelegate
{
	/**
	 * Failure counts keyed by the URL path only, so URLs that differ just in host or query share
	 * one count.
	 */
	private Dictionary failedDownloadURLs = new Dictionary();
	
	public boolean connectionDidFailWithError(URLConnection connection, Exception err)
	{
		// True tells the caller not to report this error.
		boolean supressError = false;
		
		if (connection != null)
		{
			URL    assetURL = connection.originalRequest().URL();
			String badURL   = assetURL.getPath();
			
			if (!NetworkReachability.isNetworkReachable())
			{
				Helper.Log("No network, so asset failed: %s", badURL);
			}
			else
			if (PPDocumentUtils.downloadFailed(currentDocument()))
			{
				Helper.Log("Download already failed, so asset failed: %s", badURL);
			}
			else
			{
				// Counts 0 and 1 become 1 and 2, are stored and retried; a stored 2 becomes 3 and
				// retrying stops.
				int failCount = failedDownloadURLs.integerForKey(badURL);
				if (++failCount >= 3)
				{
					// errors from image assets are suppressed, all others are still reported
					String[] imageTypes = {".jpg", ".jpeg", ".png"};
					for (String ext: imageTypes)
					{
                        // The match is case-sensitive, so a path ending in ".JPG" is still
                        // reported.
                        if (badURL.endsWith(ext))
						{
							supressError = true;
							break;
						}
					}
					
					Helper.Log("Asset failing after %d retries: %s%s", failCount, badURL, supressError ? " - suppressing error from image" : "");
				}
				else
				{
					// The count is stored only on this retry branch.
					failedDownloadURLs.setInteger(failCount, badURL);
					Helper.Log("Asset retrying (attempt %d): %s", failCount, badURL);
					
					/* retry immediately */
					Dispatch.performSelectorAfterDelay(this, "requeueAsset", assetURL, 0.0);
					// A retry is pending, so the error is hidden for now.
					supressError = true;
				}
			}
		}
		
		return supressError;
	}
	
	/**
	 * Called by name through Dispatch, so renaming it breaks the retry; it does nothing when no
	 * current document or URL exists.
	 */
	void requeueAsset(URL assetURL)
	{
	    Document currentDocument = currentDocument();
	    
	    if( currentDocument != null )
	    {	    
            if( assetURL != null )
                currentDocument.downloadURL(assetURL);
        }
	}

	public boolean shouldDisplayError(Exception err, String title, String message)
	{
		return true;
	}
		
	public void willSendRequest(URLRequest request)
	{
		// On KitKat and earlier, responses are requested without compression.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
			request.setHTTPHeaderField("Accept-Encoding", "identity");
		
		AppDelegate applicationDelegate = (AppDelegate) Application.delegate();
		
		// An Authorization header already on the request wins, and the URL must equal the endpoint
		// string exactly.
		if (applicationDelegate.activeGlobalAuthCredentials() != null &&
        	request.allHTTPHeaderFields().objectForKey("Authorization") == null &&
        	applicationDelegate.activeEndpoint() != null &&
			request.URL().toString().equals(applicationDelegate.activeEndpoint()))
		{
			// The credentials are Base64-encoded from their UTF-8 bytes; NO_WRAP keeps a newline
			// out of the header value.
			String authValue = Base64.encodeToString(StringUtils.stringDataUsingEncoding(applicationDelegate.activeGlobalAuthCredentials(), "UTF-8"), Base64.NO_WRAP);
			authValue = String.format("Basic %s", authValue);
			request.setHTTPHeaderField("Authorization", authValue);
		}
	}
	
	//-----------------------------------------------------------------------------------------------
	// Private API
	//-----------------------------------------------------------------------------------------------
	
	private Document currentDocument()
	{
		Document currentDocument = null;
		// Any other top controller yields null.
		ViewController topVC = Application.topViewController();
		if (topVC instanceof StartViewController)
			currentDocument = ((StartViewController) topVC).latestDocument;
		return currentDocument;
	}
}
