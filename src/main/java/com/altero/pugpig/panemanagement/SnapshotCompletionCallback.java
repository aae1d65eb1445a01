package com.altero.pugpig.panemanagement;

import com.altero.pugpig.ui.WebView;

/**
 * Told once when the snapshots of a web view's page are done.
 */
public interface SnapshotCompletionCallback {
    /**
     * Also called when no snapshot was taken, with the view that was passed in.
     */
    void run(WebView webView);
}
