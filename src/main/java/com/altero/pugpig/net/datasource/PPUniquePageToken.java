/*
 * Identifies a page by its URL and, when the data source is a DocumentExtendedDataSource, by its
 * unique id as well, so that pages sharing one URL can be told apart. A token is built from a page
 * number, turned back into a page number against a data source, and stored as a dictionary under
 * the keys "url" and "uniqueId". A negative page number or a null token gives null or -1 rather
 * than an error.
 */
package com.altero.pugpig.net.datasource;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPDataSource;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

public class PPUniquePageToken {

	private URL url = null;
	private String uniqueId = null;
	
	public static PPUniquePageToken uniquePageTokenForPageNumber(int pageNumber, DocumentDataSource dataSource) {
		PPUniquePageToken token = null;
		
		if (pageNumber > -1) {
			token = new PPUniquePageToken();
			
			// The URL alone is kept for plain data sources, so the token can only resolve to the
			// page found for that URL.
			token.url = dataSource.urlForPageNumber(pageNumber);
			
			if (dataSource instanceof DocumentExtendedDataSource) {
				token.uniqueId = ((DocumentExtendedDataSource) dataSource).uniqueIdForPageNumber(pageNumber);
			}
		}
		
		return token;
	}
	
	/**
	 * Returns -1 for a null token, a null data source, or a URL the source does not know. With no
	 * unique id, the page found for the URL is returned.
	 */
	public static int pageNumberForUniquePageToken(PPUniquePageToken token, DocumentDataSource dataSource) {
		int pageNumber = -1;
		
		if (token != null && dataSource != null) {
			pageNumber = dataSource.pageNumberForURL(token.url);
			
			if (pageNumber == -1) {
					return -1;
			} else if (dataSource instanceof DocumentExtendedDataSource && token.uniqueId != null) {
				// Rather than return the first matching page number start at that number and search forward for the unique id
				for (int i = pageNumber ; i < dataSource.numberOfPages() ; i++) {
					String uid = ((DocumentExtendedDataSource) dataSource).uniqueIdForPageNumber(i);
					if (token.uniqueId.equals(uid)) {
						return i;
					}
				}
				return -1;
			}
		}
		
		return pageNumber;
	}
	
	final static String kUniqueTokenURLKey = "url";
	final static String kUniqueTokenIdKey = "uniqueId";

	public static PPUniquePageToken uniqueTokenWithSerialisedDictionary(Dictionary dictionary, DocumentCache cache) {
		PPUniquePageToken token = null;
		if (dictionary != null) {
			token = new PPUniquePageToken();
			
			token.url = (URL)dictionary.objectForKey(kUniqueTokenURLKey);
			
			token.uniqueId = (String)dictionary.objectForKey(kUniqueTokenIdKey);
		}
		return token;
	}
	
	public Dictionary serialisableDictionaryWithCache(DocumentCache cache) {
  		Dictionary token = new Dictionary();
  		
  		// The URL is written as a string here, while uniqueTokenWithSerialisedDictionary reads the
  		// same key back through objectForKey.
  		token.setURLString(url, kUniqueTokenURLKey);
  		
  		if(uniqueId != null) {
  			token.setObject(uniqueId,kUniqueTokenIdKey);
  		}
  		
  		return token;
  }	

  /*
  Moves the page number to the nearest page whose shuffle value is -1
  */
		
  public static PPUniquePageToken uniqueTokenForCurrentPage(DocumentDataSource dataSource,int pageNumber) {
  	PPUniquePageToken token = null;
  	
  	if (dataSource != null && dataSource instanceof DocumentExtendedDataSource 
  		&& dataSource.numberOfPages() > 0) {
  		
  		int i = 0;
  		// Checks pageNumber-i and pageNumber+i outward, lower side first, so on a tie the earlier
  		// page wins. The loop goes on while either side is in range; a page number outside the
  		// pages is kept.
  		while (pageNumber > -1 && pageNumber < dataSource.numberOfPages() && (pageNumber - i >= 0 || pageNumber + i < dataSource.numberOfPages())) {

  			if (pageNumber - i >= 0) {
  				int shuffle = PPDataSource.shuffleForPageNumber((DocumentExtendedDataSource)dataSource,pageNumber - i);
  				if (shuffle == -1) {
  					pageNumber -= i;
  					break;
  				}
  			}
  			
  			// At i == 0 the upper side is skipped because pageNumber itself was already tested on
  			// the lower side.
  			if (i != 0 && pageNumber + i < dataSource.numberOfPages()) {
  				int shuffle = PPDataSource.shuffleForPageNumber((DocumentExtendedDataSource)dataSource,pageNumber + i);
  				if (shuffle == -1) {
  					pageNumber += i;
  					break;
  				}
  			}

  			i++;
  		}
  		
  		token = uniquePageTokenForPageNumber(pageNumber, dataSource);
  	}

  	return token;
  }



	@Override
	public boolean equals(Object object) {
		
		if(object == null || (object instanceof PPUniquePageToken) == false) {
			return false;
		}
		
		if (object == this) {
			return true;
		}

		PPUniquePageToken that = (PPUniquePageToken)object;
		// A token without a unique id equals only itself. Two distinct tokens that share a URL but
		// both lack an id compare unequal.
		if(this.uniqueId == null || this.uniqueId.equals(that.uniqueId) == false) {
			return false;
		}
		
		if (URLUtils.URLIsEqualToURL(this.url, that.url) == false) {
			return false;
		}
		
		return true;
	}

}
