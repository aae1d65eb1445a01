package com.altero.pugpig.ui;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.util.Observable;

/**
 * A paged view of a document's web pages, as analytics, sharing, the JavaScript bridge and the
 * image viewer see it: its pages, the page shown (observable under the key "pageNumber") and
 * script run in that page.
 */
public interface PagedDocControl extends Observable {
    public DocumentDataSource dataSource();

    /**
     * In PagedDocControlEx this counts from 0, and it is also 0 when there are no panes.
     */
    public int pageNumber();

    /**
     * Runs js in the page shown and returns its value as a string; null when no page is shown or
     * the value is not available (see WebView.stringByEvaluatingJavaScriptFromString).
     */
    public String stringByEvaluatingScript(String js);
}
