package com.altero.pugpig.ui;

import android.view.View;
import android.widget.RelativeLayout;

import com.altero.pugpig.net.Document;

/**
 * Lets a picker's owner add its own views to each item and restyle items as they scroll.
 */
public interface DocumentPickerDelegate {
    /**
     * Called once per item as the picker builds it, after the picker's own views are added.
     */
    void documentPickerDidAddControlsForDocument(DocumentPicker picker, Document doc, RelativeLayout itemContainer);

    /**
     * Called for every item on each scroll; offsetFromCentre is in item widths, 0 when the item
     * is centred and negative to the left.
     */
    void documentPickerWillRenderDocument(DocumentPicker picker, Document doc, View itemContainer, float offsetFromCentre);
}
