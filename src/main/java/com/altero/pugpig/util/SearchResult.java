package com.altero.pugpig.util;

import com.altero.pugpig.ui.PagedDocControlEx;

/**
 * One match of a Search: its page, its occurrence on the page (counted from 0) and a snippet of
 * the text from the match on. A result with no page (-1) is empty: it stands for the search as a
 * whole, and highlighting it marks every match without going to any.
 */
public class SearchResult
{
    protected Search search;
    /**
     * -1 until a page is set, so a new result is empty.
     */
    protected int pageNumber = -1;
    protected int indexInPage;
    protected String snippet;
    protected boolean hasScrolled;

    /**
     * Returns this as Object so creation and init can be chained; callers cast the result.
     */
    public Object initWithSearch(Search newSearch)
    {
        search = newSearch;
        return this;
    }

    public void setPageNumber(int newPageNumber) { pageNumber = newPageNumber; }
    public int pageNumber() { return pageNumber; }

    public void setIndexInPage(int newIndexInPage) { indexInPage = newIndexInPage; }
    public int indexInPage() { return indexInPage; }

    public void setSnippet(String newSnippet) { snippet = newSnippet; }
    public String snippet() { return snippet; }

    public void setHasScrolled(boolean newHasScrolled) { hasScrolled = newHasScrolled; }
    public boolean hasScrolled() { return hasScrolled; }

    public boolean isEmptyResult()
    {
        return pageNumber == -1;
    }

    /**
     * Highlights the search's matches in the control and focuses this result: goes to its page
     * (found by URL, as the control may page through another data source), or reloads the page
     * shown when the search has just attached to the control so the page gets its highlights.
     */
    public void highlightResultInDocument(PagedDocControlEx control)
    {
        boolean attached = search.highlightResult(this, control);
        // The page number counts in the search's data source; its URL maps it to the control's own
        // numbering, -1 when the control has no such page.
        int page = isEmptyResult() ? -1 : control.dataSource().pageNumberForURL(search.dataSource().urlForPageNumber(pageNumber));
        // Already on the page: no page change, only a reload when the search has just attached.
        if (page != -1 && control.pageNumber() != page)
            control.setPageNumber(page);
        else if (attached)
            control.refreshPageNumber(control.pageNumber(), 1);
    }
}
