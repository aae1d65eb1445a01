package com.altero.pugpig.ui.tiles;

import com.altero.pugpig.util.PPColorUtils;

import java.net.URL;

/**
 * Base of the entries in the tiled table of contents: a URL, a page number and the colours from
 * the page's toc_style. A colour of NO_COLOR_PROVIDED means none was given, so the theme colour is
 * used.
 */
public class ContentsItem {
    private URL _url;
    /**
     * 0 until set.
     */
    private int _pageNumber;
    /**
     * Starts as NO_COLOR_PROVIDED, so the theme colour applies until toc_style sets one.
     */
    private int _color = PPColorUtils.NO_COLOR_PROVIDED;
    private int _backgroundColor = PPColorUtils.NO_COLOR_PROVIDED;

    public ContentsItem() {
    }

    public URL url() {
        return _url;
    }

    public void setUrl(URL url) {
        _url = url;
    }

    public int pageNumber() {
        return _pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        _pageNumber = pageNumber;
    }

    public int color() {
        return _color;
    }

    public void setColor(int color) {
        _color = color;
    }

    public int backgroundColor() {
        return _backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        _backgroundColor = backgroundColor;
    }
}
