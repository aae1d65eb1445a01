/*
 * Steps through the hits for one term across the pages of a DocumentDataSource and highlights the
 * chosen hit in a paged document control. nextSearchResult walks the pages in order, fetching each
 * page's markup, finding matches with MarkupSearcher and turning them into SearchResult objects
 * with a page number, a per-page occurrence index and a text snippet. highlightResult attaches the
 * search to a control by registering two event callbacks by method name: one highlights every
 * occurrence when a page loads, and the other recolors, moves to and scrolls to the active
 * occurrence. clearHighlights detaches those callbacks and refreshes the page.
 */
package com.altero.pugpig.util;

import android.graphics.Color;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.WebView;

import java.net.URL;
import java.util.ArrayList;

public class Search
{
    protected String searchTerm;
    protected DocumentDataSource dataSource;
    /**
     * Results of the page currently being walked; null means the next call to nextSearchResult
     * must load another page.
     */
    protected ArrayList activePageResults;
    protected PagedDocControlEx activeControl;
    protected SearchResult activeResult;
    /**
     * Identifier returned by addHighlightString for the current page's highlights, passed back
     * later to recolor and locate a single occurrence.
     */
    protected int activeHighlightNumber;
    /**
     * Together with nextIndexInPage, forms the cursor for nextSearchResult: the next page to
     * search and the next result index within activePageResults.
     */
    protected int nextPageNumber;
    protected int nextIndexInPage;
    protected int highlightColor;
    protected int activeHighlightColor;

    /**
     * Set while highlightResult runs, so a nested call made during it returns false without
     * changing the control.
     */
    boolean highlightingInProgress=false;
    
    
    protected Object init()
    {
        return this;
    }

    /**
     * Sets the term, the data source and default colors for all occurrences and for the active
     * one, then returns this so construction can be chained.
     */
    public Object initWithSearchTerm(String term, DocumentDataSource newDataSource)
    {
        setSearchTerm(term);
        setDataSource(newDataSource);
        setHighlightColor(Color.rgb(216, 216, 216));
        setActiveHighlightColor(Color.rgb(81, 242, 145));
        return this;
    }
    
    void setSearchTerm(String newSearchTerm)
    {
        searchTerm = newSearchTerm;
    }

    public String searchTerm()
    {
        return searchTerm;
    }
    
    void setDataSource(DocumentDataSource newDataSource)
    {
        dataSource = newDataSource;
    }

    DocumentDataSource dataSource()
    {
        return dataSource;
    }
    
    void setActivePageResults(ArrayList newActivePageResults)
    {
        activePageResults = newActivePageResults;
    }

    ArrayList activePageResults()
    {
        return activePageResults;
    }
    
    void setActiveControl(PagedDocControlEx newActiveControl)
    {
        activeControl = newActiveControl;
    }

    PagedDocControlEx activeControl()
    {
        return activeControl;
    }
    
    void setActiveResult(SearchResult newActiveResult)
    {
        activeResult = newActiveResult;
    }

    SearchResult activeResult()
    {
        return activeResult;
    }
    
    void setActiveHighlightNumber(int newActiveHighlightNumber)
    {
        activeHighlightNumber = newActiveHighlightNumber;
    }

    int activeHighlightNumber()
    {
        return activeHighlightNumber;
    }
    
    void setNextPageNumber(int newNextPageNumber)
    {
        nextPageNumber = newNextPageNumber;
    }

    int nextPageNumber()
    {
        return nextPageNumber;
    }
    
    void setNextIndexInPage(int newNextIndexInPage)
    {
        nextIndexInPage = newNextIndexInPage;
    }

    int nextIndexInPage()
    {
        return nextIndexInPage;
    }
    
    public void setHighlightColor(int newHighlightColor)
    {
        highlightColor = newHighlightColor;
    }

    public int highlightColor()
    {
        return highlightColor;
    }
    
    public void setActiveHighlightColor(int newActiveHighlightColor)
    {
        activeHighlightColor = newActiveHighlightColor;
    }

    public int activeHighlightColor()
    {
        return activeHighlightColor;
    }
    
    /**
     * Returns the next hit in page order, or null once every page has been searched. Example: with
     * two matches on page 0, none on page 1 and one on page 2, successive calls return page 0 #0,
     * page 0 #1, page 2 #0 and then null.
     */
    public SearchResult nextSearchResult()
    {
        SearchResult answer = null;
        while(true)
        {
            if(activePageResults == null)
            {
                // A freshly loaded page always starts at its first result.
                nextIndexInPage = 0;
                // Pages with no matches are skipped here, and nextPageNumber is advanced past each
                // page read, so no page is searched twice.
                while(nextPageNumber < dataSource.numberOfPages())
                {
                    activePageResults = searchResultsForPageNumber(nextPageNumber++);
                    if(activePageResults.size() != 0)
                        break;
                }
                // This is still null only when no page was left to load; if the last page read was
                // empty, the size check below fails, activePageResults is reset and the next pass
                // ends here.
                if(activePageResults == null)
                    break;
            }
            if(nextIndexInPage < activePageResults.size())        {
                answer = (SearchResult)activePageResults.get(nextIndexInPage++);
                break;
            }
            // The current page is used up; clearing it makes the next loop pass load the following
            // page.
            activePageResults = null;
        }
        return answer;
    }
    
    public SearchResult previousSearchResult()
    {
        return null;
    }
    
    /**
     * Refreshing the current page after the callbacks are removed redraws it; the control is then
     * forgotten, so a later highlightResult on the same control registers the callbacks again.
     */
    public void clearHighlights()
    {
        if(activeControl != null)
        {
            removeHighlightEvents();
            activeControl.refreshPageNumber(activeControl.pageNumber(),1);
            setActiveControl(null);
        }
    }
    
    /**
     * Returns true only when the callbacks had to be moved to a new control; for the control that
     * is already active it returns false but still focuses the result. An empty result leaves the
     * active result unchanged.
     */
    boolean highlightResult(SearchResult result, PagedDocControlEx control)
    {
        boolean answer = false;

        if (highlightingInProgress)
        	return false;
        highlightingInProgress = true;
        
        if(activeControl == control)
            answer = false;
        else
        {
            // Callbacks come off the old control before the new one is stored, because
            // removeHighlightEvents acts on whichever control is active.
            removeHighlightEvents();
            setActiveControl(control);
            addHighlightEvents();
            answer = true;
        }

        if(result.isEmptyResult() == false)
        {
            setActiveResult(result);
            // Called directly with no WebView so that a page which is already showing is focused
            // at once instead of waiting for the next snapshot event.
            focusSearchTermWhenSnapshotFinished(null);
        }
        
        highlightingInProgress = false;
        
        return answer;
    }
    
    void addHighlightEvents()
    {
        // The callbacks are found by these method names, so renaming highlightSearchTermOnLoad or
        // focusSearchTermWhenSnapshotFinished breaks them; removeHighlightEvents must pass the
        // same names and event values.
        activeControl.addActionForControlEvents(this,	"highlightSearchTermOnLoad", 1048576);
        activeControl.addActionForControlEvents(this,	"focusSearchTermWhenSnapshotFinished", 33554432);
    }
    
    void removeHighlightEvents()
    {
        if(activeControl != null)
        {
        	activeControl.removeActionForControlEvents(this,"highlightSearchTermOnLoad", 1048576);
        	activeControl.removeActionForControlEvents(this,"focusSearchTermWhenSnapshotFinished", 33554432);
        }
    }

    /**
     * Every occurrence of the term on the loaded page gets the normal highlight color, and the
     * returned number identifies that set for focusSearchTermWhenSnapshotFinished.
     */
    void highlightSearchTermOnLoad(URL pageUrl)
    {
        activeHighlightNumber = activeControl.addHighlightString(searchTerm, highlightColor);
    }

    /**
     * Acts only when the control shows the active result's page; indexInPage selects which
     * occurrence within the highlight set is recolored and brought into view.
     */
    void focusSearchTermWhenSnapshotFinished(WebView wv)
    {
        if (activeResult != null && activeControl.pageNumber() == activeResult.pageNumber())
        {
            int occurence = activeResult.indexInPage();
            
            // Each step checks separately for a current page view, so a step runs only if one
            // exists at that moment.
            if (activeControl.currentPageView() != null)
            {
            	activeControl.setColor(activeHighlightColor, activeHighlightNumber, occurence);
            }
            if (activeControl.currentPageView() != null)
            {
                activeControl.moveToPaneforHighlightNumber(activeHighlightNumber, occurence, true);
            }
            // Scrolling happens at most once per result: hasScrolled is set below after the first
            // focus that has a page view, so later snapshot events for the same page do not scroll
            // again.
            if (activeControl.currentPageView() != null && activeControl.isScrollEnabled() && !activeResult.hasScrolled())
            {
                activeControl.scrollToHighlightNumber(activeHighlightNumber, occurence);
            }
            if (activeControl.currentPageView() != null)
            {
                activeResult.setHasScrolled(true);
            }
        }
    }

    String textDataForPageNumber(int pageNumber)
    {
        URL pageUrl = dataSource.urlForPageNumber(pageNumber);
        return StringUtils.stringWithContentsOfURL(pageUrl);
    }

    /**
     * Returns an empty list, never null, for a page without text or matches. Each match from
     * MarkupSearcher is a list of int[] {start, end} ranges, and results are numbered 0, 1, 2 and
     * so on in match order, the number later used as the occurrence to highlight.
     */
    ArrayList searchResultsForPageNumber(int pageNumber)
    {
        ArrayList matches =null;
        ArrayList answer = new ArrayList();
        String pageData= textDataForPageNumber(pageNumber);

        if(pageData == null || pageData.length() <= 0)
            return answer;

        MarkupSearcher searcher = (MarkupSearcher) new MarkupSearcher().initWithNeedle(searchTerm, pageData);
        int index=0;
        while (true)
        {
            matches = searcher.nextMatch();
            if(matches ==null)
                break;
            else
            {
                SearchResult result = (SearchResult) new SearchResult().initWithSearch(this);
                result.setPageNumber(pageNumber);
                result.setIndexInPage(index);
                result.setSnippet(snippetFromMarkupString(pageData, matches));
                answer.add(result);
                index++;
            }
        }
        return answer;
    }

    /**
     * The snippet starts at the first range's start and runs 500 characters past the last range's
     * end, clipped to the source length; it then has its HTML stripped and is cut to 100
     * characters. Example: one range {120, 126} in a 2000-character page takes characters 120 to
     * 626, stripped and shortened to at most 100. Index errors give "FAILED".
     */
    String snippetFromMarkupString(String markupSource, ArrayList matches)
    {
        int extractLengthAfterMatch = 500;
        int extractLengthMax = 100;
        String answer = null;
        
        int decodedMatches[] = new int[]{0,0};
        int begin = ((int[])matches.get(0))[0];
        decodedMatches[0] = begin;
        int end=0;
        if(matches.size() != 0)
            end = ((int[])matches.get(matches.size()-1))[1];
        else
            end = begin;
        
        decodedMatches[1] = Math.min(end + extractLengthAfterMatch, markupSource.length());
        
        try
        {
            String snippet = markupSource.substring(decodedMatches[0], decodedMatches[1]);
            answer = StringUtils.stringByStrippingHTML(snippet);
            if(answer.length() > extractLengthMax)
                answer = answer.substring(0, extractLengthMax);
        }
        catch (IndexOutOfBoundsException e)
        {
            answer = "FAILED";
        }
        return answer;
    }
}
