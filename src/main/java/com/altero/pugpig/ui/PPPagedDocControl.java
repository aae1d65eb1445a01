/*
 * Contract for a paged document view that a host screen drives. It covers the page and pane
 * position, both as whole numbers and as fractions, and full-page mode, with animated and plain
 * overloads. It also covers scroll and input enabling, the data source, image store, pane manager
 * and delegate, and font size restored from user defaults. Body classes, custom data, snapshotting
 * and reflection settings sit alongside opaque position and token save and restore pairs, memory
 * release and destruction. The layout and size methods let callers treat implementations as views,
 * and Observable lets them register for changes.
 */
package com.altero.pugpig.ui;

import android.widget.ImageView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Observable;

public interface PPPagedDocControl extends Observable {
    public void setImageStore(DocumentImageStore store);

    public int pageNumber();

    public int numberOfPages();

    public float fractionalPageNumber();

    public float thumbPageNumber();

    public void setPageNumber(int pageNumber, boolean animated);

    public void setPageNumber(int pageNumber);

    // Returns a token for restoring the current page later
    public PPUniquePageToken uniqueTokenForCurrentPage();

    // Goes to a location previously saved with uniqueTokenForCurrentPage
    public boolean goToPageForUniqueToken(PPUniquePageToken token);

    public void setFullPageMode(boolean fullPageMode, boolean animated);

    public void setFullPageMode(boolean fullPageMode);

    public boolean isFullPageMode();

    public void setScrollEnabled(boolean scrollEnabled);

    public void setUserInteractionEnabled(boolean userInteractionEnabled);

    public float fractionalPaneNumber();

    public int paneNumber();

    public int numberOfPanes();

    public void setPaywall(PaywallView paywall);

    public void setPageSeparation(EdgeInsets anInset);

    public PagedDocControlEx innerPagedDocControlEx();

    // Position objects returned by this are meant for use in restorePosition
    public Object savePosition();

    public void restorePosition(Object position);

    public DocumentDataSource dataSource();

    public void setDataSource(DocumentDataSource dataSource);

    public void releaseMemory();

    public void destroy();

    public void setDelegate(PPPagedDocControlDelegate delegate);

    public ImageView coverView();

    public void layoutSubviews();

    public int getHeight();

    public int getWidth();

    public void setMonitorPageUpdates(boolean monitorPageUpdates);

    public void unregisterLoadEvent();


    public float fontSize();

    public void setFontSize(float fontSize);

    public void initFontSizeFromUserDefaults();

    public Dictionary customDataDictionary();

    public void setCustomDataDictionary(Dictionary customDataDictionary);

    public void startSnapshotting();

    public void stopSnapshotting();

    public void setImageViewingEnabled(boolean enabled);

    public void setShowReflection(boolean showReflection);

    public void addBodyClass(String bodyClass);

    public void removeBodyClass(String bodyClass);

    public void setShowAllPanes(boolean showAllPanes);

    public DocumentPaneManagement paneManager();

    public void setPaneManager(DocumentPaneManagement pm);

    public void setThumbnailPositionWithTop(float top, float percent);

}
