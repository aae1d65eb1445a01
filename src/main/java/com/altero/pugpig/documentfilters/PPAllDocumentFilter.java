/*
 * Filter that offers every document: initWithParameters ignores its parameters, the display name
 * is the localized "All Issues" text, and applyToDocuments returns the very list it was given.
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class PPAllDocumentFilter implements PPDocumentFilter {
    public void initWithParameters(Dictionary parameters) {    
    }
    
    public String displayName() {
        return PPStringUtils.getLocalizedString("pugpig_button_filter_allissues", "All Issues");
    }
    
    public ArrayList<Document> applyToDocuments(ArrayList<Document> documents) {
        return documents;
    }    
}
