/*
 * File cache that rewrites the text of matching URLs before storing it. Rule i is kept at index i
 * across three parallel lists and applies when urlMatches i is found in the URL text. setData
 * rewrites before storing, while setDataFromFile stores first, then reads the cached copy back,
 * rewrites it and writes it again.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class PPRewritingFileURLCache extends FileURLCache {
	
	static ArrayList<Pattern> urlMatches = new ArrayList<Pattern>();
	static ArrayList<Pattern> matches = new ArrayList<Pattern>();
	static ArrayList<String> replacements = new ArrayList<String>();
	
	/**
	 * All three lists grow together, keeping one index per rule.
	 */
	public static void addRewrite(String urlMatch, String rewrite, String replacement) {
		urlMatches.add(Pattern.compile(urlMatch));
		matches.add(Pattern.compile(rewrite));
		replacements.add(replacement);
	}
	
	private static boolean shouldRewrite(URL url) {
		boolean result = false;
		for (Pattern m : urlMatches) {
			if (m.matcher(url.toString()).find()) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	private static byte[] rewrite(byte[] data, URL url) {
		String dataString = null;
		// Every matching rule runs in the order added, each on the previous output, and the data
		// is decoded as UTF-8 only once.
		for (int idx=0;idx<urlMatches.size();idx++) {
			Pattern um = urlMatches.get(idx);
			if (um.matcher(url.toString()).find()) {
				if (dataString == null) {
					dataString = StringUtils.stringWithData(data, "UTF-8"); 
				}
				Pattern pm = matches.get(idx);
				dataString = pm.matcher(dataString).replaceAll(replacements.get(idx));
			}
		}
		// Bytes are returned unchanged when no rule matched; rewritten text is encoded with the
		// platform default charset.
		return (dataString == null) ? data : dataString.getBytes();    
	}
	
	public boolean setData(byte[] data, URL url) {
		return super.setData((shouldRewrite(url) ? rewrite(data, url) : data), url); 
	}
	
	public boolean setDataFromFile(String srcPath, URL url) {
		boolean res = super.setDataFromFile(srcPath, url);
		// The read-back rewrite runs only when the copy succeeded.
		if (res && shouldRewrite(url)) {
			URL cacheUrl = cacheURLForURL(url);
			byte[] data = DataUtils.dataWithContentsOfURL(cacheUrl);
			DataUtils.writeToURL(rewrite(data, url), cacheUrl);
		}
		return res;
	}
}
