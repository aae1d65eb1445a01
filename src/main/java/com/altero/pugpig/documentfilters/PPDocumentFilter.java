package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * A filter of the issue list: built from its config parameters, shown under its display name, and
 * applied to the documents of the list.
 */
public interface PPDocumentFilter {
    /**
     * Called with the filter's parameters from the config before the filter is used.
     */
    void initWithParameters(Dictionary parameters);

    String displayName();

    /**
     * Returns the documents the filter lets through.
     */
    ArrayList<Document> applyToDocuments(ArrayList<Document> documents);
}
