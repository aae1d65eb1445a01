package com.altero.pugpig.ui;

import com.altero.pugpig.net.Document;

import java.util.ArrayList;

/**
 * A control that shows a list of documents to choose from; it sends control event 2 when a
 * document is chosen.
 */
public interface AbstractDocumentPicker extends Control {
    /**
     * The delegate is called once for each item as it is built and for every item on each scroll.
     */
    void setDelegate(DocumentPickerDelegate delegate);

    /**
     * null while the list is still loading; an empty list shows the picker's error message.
     */
    void setDocuments(ArrayList documents);

    ArrayList documents();

    void setSelectedDocument(Document document);

    Document selectedDocument();
}
