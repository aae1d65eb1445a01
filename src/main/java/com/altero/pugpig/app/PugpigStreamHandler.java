package com.altero.pugpig.app;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Lets URLs of schemes that name an action rather than a resource ("pugpig:", "mailto:") be
 * parsed, so links in pages can be made into URLs and handed on; such a URL has nothing to read.
 */
public class PugpigStreamHandler extends URLStreamHandler {

	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		// Parsing such a URL still works, but reading it fails here, so nothing pretends the URL
		// has content.
		throw new IOException("No content behind " + u);
	}

}
