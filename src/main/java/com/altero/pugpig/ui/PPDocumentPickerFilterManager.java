/*
 * Contract for a control that keeps an ordered set of document filters, tracks which one is
 * selected by index, and lists the documents each one matches.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.documentfilters.PPDocumentFilter;

import java.util.ArrayList;

public interface PPDocumentPickerFilterManager extends Control {
    void addFilter(
                   PPDocumentFilter filter);
    int currentFilterIndex();
    PPDocumentFilter currentFilter();
    void setCurrentFilterIndex(int newFilterIndex);
    ArrayList documentsForFilterIndex(int filterIndex);
}
