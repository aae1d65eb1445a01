package com.altero.pugpig.util;

import android.graphics.Color;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.WebView;

import java.net.URL;
import java.util.ArrayList;

/**
 * Walks a document page by page finding matches of a search term and highlights the current match
 * in a paged view control.
 */
public class Search
{
    protected String searchTerm;
    protected DocumentDataSource dataSource;
    protected ArrayList activePageResults;
    protected PagedDocControlEx activeControl;
    protected SearchResult activeResult;
    protected int activeHighlightNumber;
    protected int nextPageNumber;
    protected int nextIndexInPage;
    protected int highlightColor;
    protected int activeHighlightColor;

    boolean highlightingInProgress=false;
    
    
    protected Object init()
    {
        Search self = this;
        return self;
    }

    public Object initWithSearchTerm(String term, DocumentDataSource newDataSource)
    {
        Search self = this;
        if(self != null)
        {
            self.setSearchTerm(term);
            self.setDataSource(newDataSource);
            self.setHighlightColor(Color.rgb(216, 216, 216));
            self.setActiveHighlightColor(Color.rgb(81, 242, 145));
        }
        return self;
    }
    
    void setSearchTerm(String newSearchTerm)
    {
        Search self = this;
        self.searchTerm = newSearchTerm;
    }

    public String searchTerm()
    {
        Search self = this;
        return self.searchTerm;
    }
    
    void setDataSource(DocumentDataSource newDataSource)
    {
        Search self = this;
        self.dataSource = newDataSource;
    }

    DocumentDataSource dataSource()
    {
        Search self = this;
        return self.dataSource;
    }
    
    void setActivePageResults(ArrayList newActivePageResults)
    {
        Search self = this;
        self.activePageResults = newActivePageResults;
    }

    ArrayList activePageResults()
    {
        Search self = this;
        return self.activePageResults;
    }
    
    void setActiveControl(PagedDocControlEx newActiveControl)
    {
        Search self = this;
        self.activeControl = newActiveControl;
    }

    PagedDocControlEx activeControl()
    {
        Search self = this;
        return self.activeControl;
    }
    
    void setActiveResult(SearchResult newActiveResult)
    {
        Search self = this;
        self.activeResult = newActiveResult;
    }

    SearchResult activeResult()
    {
        Search self = this;
        return self.activeResult;
    }
    
    void setActiveHighlightNumber(int newActiveHighlightNumber)
    {
        Search self = this;
        self.activeHighlightNumber = newActiveHighlightNumber;
    }

    int activeHighlightNumber()
    {
        Search self = this;
        return self.activeHighlightNumber;
    }
    
    void setNextPageNumber(int newNextPageNumber)
    {
        Search self = this;
        self.nextPageNumber = newNextPageNumber;
    }

    int nextPageNumber()
    {
        Search self = this;
        return self.nextPageNumber;
    }
    
    void setNextIndexInPage(int newNextIndexInPage)
    {
        Search self = this;
        self.nextIndexInPage = newNextIndexInPage;
    }

    int nextIndexInPage()
    {
        Search self = this;
        return self.nextIndexInPage;
    }
    
    public void setHighlightColor(int newHighlightColor)
    {
        Search self = this;
        self.highlightColor = newHighlightColor;
    }

    public int highlightColor()
    {
        Search self = this;
        return self.highlightColor;
    }
    
    public void setActiveHighlightColor(int newActiveHighlightColor)
    {
        Search self = this;
        self.activeHighlightColor = newActiveHighlightColor;
    }

    public int activeHighlightColor()
    {
        Search self = this;
        return self.activeHighlightColor;
    }
    
    /**
     * Returns the next match across pages in order, or null once every page is used up. Pages with
     * no matches are skipped, and the position carries over between calls through nextPageNumber
     * and nextIndexInPage.
     */
    public SearchResult nextSearchResult()
    {
        Search self = this;
        SearchResult answer = null;
        while(true)
        {
            if(self.activePageResults == null)
            {
                self.nextIndexInPage = 0;
                while(self.nextPageNumber < self.dataSource.numberOfPages())
                {
                    self.activePageResults = self.searchResultsForPageNumber(self.nextPageNumber++);
                    if(self.activePageResults.size() != 0)
                        break;
                }
                // Still null only when no page was left to load; a page whose list ends empty is
                // cleared below, and the loop continues with the next page.
                if(self.activePageResults == null)
                    break;
            }
            if(self.nextIndexInPage < self.activePageResults.size())        {
                SearchResult result = (SearchResult)self.activePageResults.get(self.nextIndexInPage++);
                answer = result;
                break;
            }
            // The current page's results are used up; clearing forces the next page to load on the
            // next pass.
            self.activePageResults = null;
        }
        return answer;
    }
    
    /**
     * Always returns null; backward navigation returns no results.
     */
    public SearchResult previousSearchResult()
    {
        SearchResult answer = null;
        return answer;
    }
    
    public void clearHighlights()
    {
        Search self = this;
        if(self.activeControl != null)
        {
            self.removeHighlightEvents();
            // Clearing the control first lets the refresh draw the page without the search
            // highlights.
            self.activeControl.refreshPageNumber(self.activeControl.pageNumber(),1);
            self.setActiveControl(null);
        }
    }
    
    /**
     * Attaches to the control, and only rebinds events when the control changes. Returns true only
     * when it switched to a new control. Re-entrant calls return false and do nothing.
     */
    boolean highlightResult(SearchResult result, PagedDocControlEx control)
    {
        Search self = this;
        boolean answer = false;

        if (self.highlightingInProgress)
        	return false;
        self.highlightingInProgress = true;
        
        if(self.activeControl == control)
            answer = false;
        else
        {
            self.removeHighlightEvents();
            self.setActiveControl(control);
            self.addHighlightEvents();
            answer = true;
        }

        if(result.isEmptyResult() == false)
        {
            self.setActiveResult(result);
            // Applied now for the current page; the registered events re-apply it after later
            // loads.
            self.focusSearchTermWhenSnapshotFinished(null);
        }
        
        self.highlightingInProgress = false;
        
        return answer;
    }
    
    void addHighlightEvents()
    {
        Search self = this;
        // Highlighting is added on page load, and the active match is focused once a snapshot
        // finishes.
        self.activeControl.addActionForControlEvents(self,	"highlightSearchTermOnLoad", 1048576);
        self.activeControl.addActionForControlEvents(self,	"focusSearchTermWhenSnapshotFinished", 33554432);
    }
    
    void removeHighlightEvents()
    {
        Search self = this;
        if(self.activeControl != null)
        {
        	self.activeControl.removeActionForControlEvents(self,"highlightSearchTermOnLoad", 1048576);
        	self.activeControl.removeActionForControlEvents(self,"focusSearchTermWhenSnapshotFinished", 33554432);
        }
    }

    void highlightSearchTermOnLoad(URL pageUrl)
    {
        Search self = this;
        self.activeHighlightNumber = self.activeControl.addHighlightString(self.searchTerm, self.highlightColor);
    }

    void focusSearchTermWhenSnapshotFinished(WebView wv)
    {
        Search self = this;
        // Acts only when the active result belongs to the page the control currently shows. Each
        // step re-checks currentPageView, as the view may go away between steps.
        if (self.activeResult != null && self.activeControl.pageNumber() == self.activeResult.pageNumber())
        {
            int occurence = self.activeResult.indexInPage();
            
            if (self.activeControl.currentPageView() != null)
            {
            	self.activeControl.setColor(self.activeHighlightColor, self.activeHighlightNumber, occurence);
            }
            if (self.activeControl.currentPageView() != null)
            {
                self.activeControl.moveToPaneforHighlightNumber(self.activeHighlightNumber, occurence, true);
            }
            if (self.activeControl.currentPageView() != null && self.activeControl.isScrollEnabled() && !self.activeResult.hasScrolled())
            {
                self.activeControl.scrollToHighlightNumber(self.activeHighlightNumber, occurence);
            }
            if (self.activeControl.currentPageView() != null)
            {
                // Marks the result so later snapshots of the same page do not scroll back to it
                // again.
                self.activeResult.setHasScrolled(true);
            }
        }
    }

    String textDataForPageNumber(int pageNumber)
    {
        Search self = this;
        URL pageUrl = self.dataSource.urlForPageNumber(pageNumber);
        String answer = StringUtils.stringWithContentsOfURL(pageUrl);      
        return answer;
    }

    /**
     * Builds one SearchResult per match on the page, numbered from 0 in the order found. This
     * index is the occurrence used when colouring and scrolling. An unreadable or empty page gives
     * an empty list.
     */
    ArrayList searchResultsForPageNumber(int pageNumber)
    {
        Search self = this;
        ArrayList matches =null;
        ArrayList answer = new ArrayList();
        String pageData= self.textDataForPageNumber(pageNumber);

        if(pageData == null || pageData.length() <= 0)
            return answer;

        MarkupSearcher searcher = (MarkupSearcher) new MarkupSearcher().initWithNeedle(self.searchTerm, pageData);
        int index=0;
        while (true)
        {
            matches = searcher.nextMatch();
            if(matches ==null)
                break;
            else
            {
                SearchResult result = (SearchResult) new SearchResult().initWithSearch(self);
                result.setPageNumber(pageNumber);
                result.setIndexInPage(index);
                result.setSnippet(self.snippetFromMarkupString(pageData, matches));
                answer.add(result);
                index++;
            }
        }
        return answer;
    }

    /**
     * Returns up to 100 characters of tag-stripped text, starting at the first match and taking at
     * most 500 raw characters past the last match's end. Example: a match at 10–15 in a 300-char
     * page takes source 10–300 before stripping. Bad bounds give "FAILED".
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
};
