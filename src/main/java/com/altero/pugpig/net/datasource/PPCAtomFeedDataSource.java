package com.altero.pugpig.net.datasource;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;

/**
 * Page asset lists are cached by page number and by manifest URL string, so a manifest shared by
 * several pages is fetched and parsed once.
 */
public class PPCAtomFeedDataSource extends AtomFeedDataSource {

  Dictionary assetCache = null;
  
  Dictionary assetListsCache() {
    if (assetCache == null) {
      assetCache = new Dictionary();
    }
    return assetCache;
  }
  
  ArrayList<String> assetsForPageNumber(int pageNumber,DocumentCache cache) {
    
    // A list already cached under the page number is returned as is; on a miss it is built.
    ArrayList<String> assets = (ArrayList<String>)assetListsCache().objectForKey(Integer.valueOf(pageNumber).toString());
    if (assets == null) {
      URL manifestURL = entryForPageNumber(pageNumber).relatedLinkOfType("text/cache-manifest");
      assets = manifestURL == null ? null : (ArrayList<String>)assetListsCache().objectForKey(manifestURL.toExternalForm());
      if (assets == null) {
        assets = new ArrayList<String>();
        
        //page URL
        assets.add(urlForPageNumber(pageNumber).toExternalForm());
        
        //manifest URL, when the page has one
        if (manifestURL != null)
          assets.add(manifestURL.toExternalForm());
        
        //Manifest Assets
        byte[] data = DataUtils.dataWithContentsOfURL(manifestURL);
        if (data != null) {
          HTMLManifest pageManifest = (HTMLManifest)(new HTMLManifest().initWithData(data));
          pageManifest.setBaseURL(manifestURL);
          for (URL url : pageManifest.cacheURLs()) {
            // URLs whose path starts with "/" are replaced by their cache location; all others are
            // stored unchanged.
            if (url.getPath().startsWith("/")) {
              //Absolute paths are mapped to their location in the cache
              assets.add(cache.cacheURLForURL(url).toExternalForm());
            } else {
              assets.add(url.toExternalForm());
            }
          }
        }
        // The built list is stored under the page number, not the manifest URL, so the
        // manifest-keyed lookup above finds nothing this method stores.
        assetListsCache().setObject(assets, Integer.valueOf(pageNumber).toString());
      }
    }
    return assets;
  }
  
  public void newManifestReceived(Dictionary info) {
    URL url = (URL)info.objectForKey("url");
    //Drop the cached asset lists of pages that reference the received manifest
    ArrayList<String> pages = assetListsCache().allKeys();
    // Every cached list is scanned; a null url removes nothing, and each entry is cast to a list
    // of strings, so only lists may be stored in this cache.
    for (String page : pages) {
      if (url != null && ((ArrayList<String>)assetListsCache().objectForKey(page)).contains(url.toExternalForm())) {
        assetListsCache().removeObjectForKey(page);
      }
    }
  }

}
