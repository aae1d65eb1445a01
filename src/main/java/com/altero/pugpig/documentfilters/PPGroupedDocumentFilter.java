/*
 * Filters documents by category group. A category whose scheme starts with the filter-group prefix
 * yields a key made of the scheme's URL fragment, "~#~" and the category term.
 * addDynamicFiltersToManager scans every document held by the shared DocumentManager, collects the
 * distinct keys with a label for each, and registers one filter per key in sorted order. Each
 * filter then keeps the documents that have a category with its key, and it shows its label
 * without the group prefix.
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PPGroupedDocumentFilter implements PPDocumentFilter {
    protected String label;    
    protected String filterName;


    public void initWithParameters(Dictionary parameters) {    	
    	// Reads "Label" and "Key" from the parameters. displayName calls indexOf on the label, so
    	// it needs a non-null "Label".
    	init((String) parameters.objectForKey("Label"), (String) parameters.objectForKey("Key"));
    }

    // This is a class that semi fakes a filter object for dynamically loaded filters
    public void init(String label, String filterName) {
        this.label = label;
        this.filterName = filterName;
    }
    
    public String displayName() {
        // Shows only the text after the first "~#~", so "~#~Sport" displays as "Sport".
        int groupEnd = label.indexOf("~#~");
        if (groupEnd == -1)
            return label;
        else
            return label.substring(groupEnd + 3);
    }

    public ArrayList<Document> applyToDocuments(ArrayList<Document> documents) {
        ArrayList<Document> filteredDocuments = new ArrayList<Document>();            
        for (Document d: documents) {
            if (d.categories() != null) {
                // The break stops at the first matching category, so a document is added once even
                // when several of its categories share the key; documents with no categories are
                // skipped.
                for (Dictionary category: (ArrayList<Dictionary>) d.categories()) {
                    String key = keyFromCategory(category);
                    if (key != null && key.equals(filterName)) {
                        filteredDocuments.add(d);
                        break;
                    }
                }
            }  
        }
        return filteredDocuments;
    }

    public static boolean addDynamicFiltersToManager(PPDocumentPickerFilterManager filterManager)
    {
        Map<String, String> dynamicFilters = new HashMap<String, String>();
        for (Document d: DocumentManager.sharedManager().documents()) {
            if (d.categories() != null) {
                for (Dictionary category: (ArrayList<Dictionary>) d.categories()) {                
                    String key = keyFromCategory(category);
                    // The first category seen for a key supplies its label and later duplicates
                    // are ignored, so document order decides which label wins.
                    if (key != null && !dynamicFilters.containsKey(key)) {
                        String label = (String)category.objectForKey("label");
                        if (label == null) {
                            // If it doesn't have one, have a stab at something nicer
                            int groupEnd = key.indexOf("~#~");
                            if (groupEnd == -1)
                                label = key;
                            else 
                                label = key.substring(groupEnd+3);
                        }
                        dynamicFilters.put(key, label);
                    }
                }
            }          
        }
        
        // Copies the keys into a list and sorts them as strings, so keys sharing a group fragment
        // sit together, e.g. "News~#~A" comes before "Sport~#~A".
        List<String> sortedKeys = Collections.list(Collections.enumeration(dynamicFilters.keySet()));
        Collections.sort(sortedKeys);
         for(String key: sortedKeys) {
            PPGroupedDocumentFilter groupFilter = new PPGroupedDocumentFilter();
            groupFilter.init(dynamicFilters.get(key), key);
            filterManager.addFilter(groupFilter); 
        }
        
        // True when at least one filter was added to the manager.
        return sortedKeys.size() > 0;
        
    }  

    protected static String keyFromCategory(Dictionary category)
    {
        String key = null;
        String scheme = (String) category.objectForKey("scheme");
        // Only filter-group schemes give a key; for any other scheme or none, null is returned and
        // the category matches no filter.
        if (scheme != null && scheme.startsWith("http://schema.pugpig.com/filtergroup")) {
            URL u = URLUtils.URLWithString(scheme);
            String fragment;
            // An unparseable scheme, or one without a fragment, gives an empty group, so term
            // "Sport" yields key "~#~Sport"; a scheme with fragment "Sections" yields
            // "Sections~#~Sport".
            if (u == null)
            	fragment = "";
			else
            	fragment = u.getRef();
                
            if (fragment == null)
                fragment = "";
            key = (String)category.objectForKey("term");
            if (key != null)
                key = fragment + "~#~" + key;
        }
        return key;        
    }
}
