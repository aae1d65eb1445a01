/*
 * Lets the reader type a term, runs it against the current data source and offers the matches both
 * as list rows and as steps for the previous/next buttons. performSearch fills the results and the
 * adapter together, so a row's position is also its index into results, and list clicks and
 * buttons both go through selectResultAtIndex. setSearch is the one reset point: it clears the old
 * search's highlights, both lists, the current result and the index. Listeners registered through
 * the Control methods get event 2 after each search and each selection.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.Search;
import com.altero.pugpig.util.SearchResult;

import java.util.ArrayList;

/**
 * A search field over a data source with a list of the matches and previous/next buttons. Running
 * a search makes the current result an empty one (the search as a whole); choosing a match makes
 * it the current result. Either way the control sends event 2.
 */
public class SearchControl extends LinearLayout implements Control {

    private EditText searchBar; // read by name (ContentViewController.showSearch)
    private final LinearLayout navigationButtons;
    private final ListView resultList;
    private final ArrayAdapter<String> resultItems;
    private final ArrayList<SearchResult> results = new ArrayList<SearchResult>();
    private DocumentDataSource dataSource;
    private Search search;
    private SearchResult currentResult;
    /**
     * -1 means no match is chosen, so ">" steps from -1 to 0 and selects the first match, while
     * "<" steps to -2 and is ignored.
     */
    private int currentIndex = -1;
    private final Control.EventManager em = new Control.EventManager(this);

    public SearchControl(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackground(new ColorDrawable(Color.WHITE));

        LinearLayout bar = new LinearLayout(context);
        searchBar = new EditText(context);
        searchBar.setSingleLine(true);
        searchBar.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs on the keyboard's search action, or on a key-down event that comes with
                // another action id; returning false leaves any other action to the default
                // handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH && (event == null || event.getAction() != KeyEvent.ACTION_DOWN))
                    return false;
                performSearch(v.getText().toString());
                return true;
            }
        });
        bar.addView(searchBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        navigationButtons = new LinearLayout(context);
        // Each step is added to currentIndex when the button is clicked, not when it is made.
        navigationButtons.addView(navigationButton(context, "<", -1));
        navigationButtons.addView(navigationButton(context, ">", 1));
        bar.addView(navigationButtons);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        resultList = new ListView(context);
        resultItems = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        resultList.setAdapter(resultItems);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectResultAtIndex(position);
            }
        });
        // Height 0 with weight 1 gives the list all the height left below the bar.
        addView(resultList, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    private Button navigationButton(Context context, String title, final int step) {
        Button button = new Button(context);
        button.setText(title);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectResultAtIndex(currentIndex + step);
            }
        });
        return button;
    }

    public void setPlaceholder(String placeholder) {
        searchBar.setHint(placeholder);
    }

    public void setShowNavigationButtons(boolean show) {
        navigationButtons.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowResultList(boolean show) {
        resultList.setVisibility(show ? VISIBLE : GONE);
    }

    /** A different data source drops the results (and the highlights) of the last search. */
    public void setDataSource(DocumentDataSource newDataSource) {
        // Sources are compared by identity, so setting the same source again keeps the results and
        // highlights.
        if (newDataSource != dataSource) {
            dataSource = newDataSource;
            setSearch(null);
        }
    }

    public DocumentDataSource dataSource() {
        return dataSource;
    }

    /** The term of the last search run, or null before any. */
    public String searchTerm() {
        return search != null ? search.searchTerm() : null;
    }

    public SearchResult currentResult() {
        return currentResult;
    }

    /** Finds every match of the term in the data source, lists them and sends event 2. */
    void performSearch(String term) {
        // setSearch runs before the loop so that the old search's rows and highlights are gone
        // before the new matches are added.
        setSearch((Search) new Search().initWithSearchTerm(term, dataSource));
        // Only an extended source can give page titles; with any other source a row shows just the
        // snippet.
        DocumentExtendedDataSource details = dataSource instanceof DocumentExtendedDataSource ? (DocumentExtendedDataSource) dataSource : null;
        // Drains the search until nextSearchResult returns null, appending to results and
        // resultItems together so their indices stay equal.
        for (SearchResult result = search.nextSearchResult(); result != null; result = search.nextSearchResult()) {
            results.add(result);
            String title = details != null ? details.titleForPageNumber(result.pageNumber()) : null;
            // For example, a match on a page titled "Intro" reads "Intro: " followed by its
            // snippet.
            resultItems.add(title != null ? title + ": " + result.snippet() : result.snippet());
        }
        // The current result stands for the whole search while currentIndex stays -1, so the first
        // ">" still selects the first match.
        currentResult = (SearchResult) new SearchResult().initWithSearch(search);
        sendActionsForControlEvents(2);
    }

    private void setSearch(Search newSearch) {
        if (search != null)
            search.clearHighlights();
        search = newSearch;
        results.clear();
        resultItems.clear();
        currentResult = null;
        currentIndex = -1;
    }

    /** Makes the match at the index current and sends event 2; an index out of range does nothing. */
    void selectResultAtIndex(int index) {
        // Catches buttons stepping past either end, including when there are no results; nothing
        // is sent then.
        if (index < 0 || index >= results.size())
            return;
        currentIndex = index;
        currentResult = results.get(index);
        sendActionsForControlEvents(2);
    }

    @Override
    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        em.addActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String action, int controlEvents) {
        em.removeActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        em.sendActionsForControlEvents(controlEvents, this);
    }
}
