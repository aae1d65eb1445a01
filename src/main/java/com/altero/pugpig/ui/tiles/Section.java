/*
 * Holds a table-of-contents section's title, expanded flag and selection flag, on top of the URL
 * and page number kept by ContentsItem. Sections compare and hash by their title alone.
 */
package com.altero.pugpig.ui.tiles;

import java.net.URL;

public class Section extends ContentsItem {
    private boolean expanded = true;
    private String title;
    private boolean hasSelectedArticle = false;

    public Section(String title) {
        // A title-only section has no URL, page number -1, and starts expanded.
        init(title, null, -1, true);
    }

    public Section(String title, URL url, int pagenumber, boolean expanded)
    {
        init(title, url, pagenumber, expanded);
    }

    public void init(String title, URL url, int pagenumber, boolean expanded)
    {
        // Null or empty titles are rejected, because equals and hashCode both use the title.
        if (title == null || title.isEmpty()) {
            throw new IllegalArgumentException("Section title cannot be null or empty.");
        }
        this.title = title;
        this.expanded = expanded;

        setUrl(url);
        setPageNumber(pagenumber);
    }

    public boolean expanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String title() {
        return title;
    }

    public boolean hasSelectedArticle() {
        return hasSelectedArticle;
    }

    public void setHasSelectedArticle(boolean hasSelectedArticle) {
        // intentionally does nothing
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Section) {
            if (other == this) {
                return true;
            } else {
                // sections are matched by their title
                return title.equals(((Section) other).title);
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return title.hashCode();
    }
}
