/*
 * Holds one table-of-contents article: its title and page token, with the image URL and page
 * number stored through the ContentsItem setters.
 */
package com.altero.pugpig.ui.tiles;

import com.altero.pugpig.net.datasource.PPUniquePageToken;

import java.net.URL;

public class Article extends ContentsItem
{
	private String _title;
	private PPUniquePageToken _token;

	public Article(String title, URL image, int pageNumber, PPUniquePageToken pageToken)
	{
		super();
		_title = title;
		_token = pageToken;
		setUrl(image);
		setPageNumber(pageNumber);
	}

	public PPUniquePageToken token()
	{
		return _token;
	}

	public String title()
	{
		return _title;
	}
}
