/*
 * Filter shown under the localized "Downloaded" label that narrows a document list to the
 * documents whose state() is 5 or 1; it takes no parameters.
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class PPDownloadedDocumentFilter implements PPDocumentFilter {

    public void initWithParameters(Dictionary parameters) {
    }

    public String displayName() {
        return PPStringUtils.getLocalizedString("pugpig_button_filter_downloaded", "Downloaded");
    }

    public ArrayList<Document> applyToDocuments(ArrayList<Document> documents) {
        // Builds a new list in input order, so the caller's list is left unchanged and an empty
        // input gives an empty result.
        ArrayList<Document> filteredDocuments = new ArrayList<Document>();            
        for (Document d: documents) {
            if ( d.state() == 5 ||
                 d.state() == 1) {
                filteredDocuments.add(d);
            }  
        }
        return filteredDocuments;
        
    }
}
