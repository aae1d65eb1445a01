package com.altero.pugpig.panemanagement;

/**
 * Told before a pane's snapshot is taken (saved false) and after its image is saved (saved true).
 */
public interface SnapshotProgressCallback {
    /**
     * paneOffset is the pane's place in its page, 0 for the first.
     */
    void run(int paneOffset, boolean saved);
}
