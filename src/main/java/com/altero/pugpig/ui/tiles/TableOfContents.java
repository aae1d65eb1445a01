/*
 * Shows the current document's table of contents as a list of sections, each with its articles,
 * where sections can be reordered by dragging and collapsed, and both choices are saved per
 * document. initWithContentView adds the fragment to the host activity, and onCreateView builds
 * the list, the adapter and the drag sorting. setDataSource then fills or empties the adapter
 * through createContent or clearContent. Neither of those checks _adapter for null, so the view
 * must exist before a data source is set. Section order is saved when edit mode is switched off,
 * and collapsed sections are saved on each expand or collapse.
 */
package com.altero.pugpig.ui.tiles;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPImageViewBitmapLoader;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Passes itself to the adapter as its delegate, so item clicks, section expansion and thumbnail
 * requests come back to this class.
 */
public class TableOfContents extends Fragment implements PPAbstractTableOfContentsProvider, RecyclerViewDelegate {
    private RecyclerViewAdapter _adapter;
    private boolean _editMode = false;
    private PPContentViewTableOfContentsInterface _contentView;
    private DocumentExtendedDataSource _dataSource;
    /**
     * Section titles in their saved order, read lazily by orderedSections and rewritten from the
     * adapter by saveOrderedSections; null until first read.
     */
    private ArrayList<String> _orderedSections = null;
    /**
     * Titles of collapsed sections, read lazily by collapsedSections; saveCollapsedSections
     * dereferences it, so it must have been read first.
     */
    private ArrayList<String> _collapsedSections = null;
    /**
     * Thumbnail cache keyed by page number; a key mapped to null marks a page with no image so it
     * is not looked up again.
     */
    private HashMap<Integer,Bitmap> pageBitmaps = new HashMap<Integer,Bitmap>();
    /**
     * Built on the first image load and reused for every later thumbnail.
     */
    private Size articleImageSize = null;
    private View _rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the same view is returned later by
        // tableOfContentsView.
        _rootView = inflater.inflate(R.layout.tiles_toc, container, false);

        RecyclerView recyclerView = (RecyclerView) _rootView.findViewById(R.id.recycler_view);
        // If the layout has no recycler_view, no adapter is created and toggleEditMode skips it.
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            _adapter = new RecyclerViewAdapter(this);
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(Application.context()));
            recyclerView.setAdapter(_adapter);

            // Only the view with id drag_section starts a drag; the other values set how the
            // floating row looks and how the list auto-scrolls near its edges.
            DragSortRecycler dragSortRecycler = new DragSortRecycler();
            dragSortRecycler.setViewHandleId(R.id.drag_section);
            dragSortRecycler.setFloatingAlpha(0.4f);
            dragSortRecycler.setAutoScrollSpeed(0.3f);
            dragSortRecycler.setAutoScrollWindow(0.1f);
            dragSortRecycler.setOnItemMovedListener(new DragSortRecycler.OnItemMovedListener() {
                @Override
                public void onItemMoved(int from, int to) {
                    // The move changes only the adapter; the new order is written to storage when
                    // edit mode is turned off.
                    _adapter.moveSection(from, to);
                }
            });
            dragSortRecycler.setOnDragStateChangedListener(new DragSortRecycler.OnDragStateChangedListener() {
                @Override
                public void onDragStart() {

                }

                @Override
                public void onDragStop() {

                }
            });
            recyclerView.addItemDecoration(dragSortRecycler);
            recyclerView.addOnItemTouchListener(dragSortRecycler);
            // setOnScrollListener replaces any scroll listener set before, so the drag sorter's
            // listener is the only one.
            recyclerView.setOnScrollListener(dragSortRecycler.getScrollListener());

        }
        return _rootView;
    }

    @Override
    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView) {
        _contentView = contentView;
        // The content view must be an Activity or this cast throws. FragmentTransaction.commit is
        // asynchronous, so onCreateView runs later, not during this call.
        Activity activity = (Activity) _contentView;
        activity.getFragmentManager().beginTransaction().add(R.id.tableOfContentsContainer, this).commit();
        return this;
    }

    @Override
    public float tableOfContentsWidth() {
        int max_width = Application.context().getResources().getDimensionPixelSize(R.dimen.tableofcontents_max_width);
        int width;
        if (max_width == ViewGroup.LayoutParams.MATCH_PARENT) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        else {
            // Uses the shorter screen side, so the width is the same in either orientation.
            // Example: a 1080x1920 screen with ui_increment 168 and a maximum of 960 gives
            // min(1080-168, 960) = 912.
            int device_width = Math.min(Application.context().getResources().getDisplayMetrics().widthPixels, Application.context().getResources().getDisplayMetrics().heightPixels);
            int ui_increment = Application.context().getResources().getDimensionPixelSize(R.dimen.ui_increment);
            int total_width = device_width - ( ui_increment);
            width = Math.min(total_width, max_width);
        }
        return width;
    }


    @Override
    public View tableOfContentsView() {
        return _rootView;
    }

    @Override
    public DocumentExtendedDataSource dataSource() {
        return _dataSource;
    }

    @Override
    public void setDataSource(DocumentExtendedDataSource dataSource) {
        _dataSource = dataSource;
        // A null data source empties the list instead of leaving the old contents.
        if (_dataSource != null)  {
            createContent();
        }
        else {
            clearContent();
        }
    }


    @Override
    public PPContentViewTableOfContentsInterface contentView() {
        return _contentView;
    }

    @Override
    public void updateContentsSelectionForPageWithToken(PPUniquePageToken token) {
        // Null tokens are ignored; a non-null token needs the adapter to exist.
        if (token !=null) {
            _adapter.setSelectedArticle(token);
        }
    }

    @Override
    public boolean toggleEditMode() {
        _editMode = !_editMode;
        if (_adapter != null) {
            _adapter.setEditMode(_editMode);
        }
        // Saving happens only on the way out of edit mode, capturing any drags made while editing.
        if (!_editMode) {
            saveOrderedSections();
        }
        return _editMode;
    }

    @Override
    public int drawerLayoutLockMode() {
        // Always keeps the drawer locked closed.
        return DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
    }

    private void createContent() {
        // Seeds empty placeholder sections in the saved order so pages fill them in that order.
        // Lookups build a fresh Section from the name, so they match existing entries only through
        // Section equality.
        for (String sectionName : orderedSections()) {
            Section section = new Section(sectionName);
            if (!_adapter.sections().contains(section)) {
                _adapter.sections().add(section);
            }
        }
        // Example: saved order [B, A] and pages 0:A, 1:B, 2:A give sections B (page 1), A (page 0)
        // and articles A:[0, 2], B:[1].
        for (int i=0; i<_dataSource.numberOfPages(); i++) {
            String sectionName = _dataSource.sectionForPageNumber(i);
            
            // Pages whose section name is null or empty are left out of the contents.
            if (sectionName!=null && !sectionName.equals("")) {
                int sectionIndex = _adapter.sections().indexOf(new Section(sectionName));
                // A section takes its URL and page number from the first page found in it, and
                // starts expanded unless its title is in the collapsed list.
                if (sectionIndex == -1) {
                    // create a new section

                    Section section = new Section(sectionName, _dataSource.urlForPageNumber(i), i, !collapsedSections().contains(sectionName));
                    styleContentsItemFromFeed(section);
                    _adapter.sections().add(section);
                }
                else {
                    Section section = _adapter.sections().get(sectionIndex);
                    // A placeholder from the saved order has no URL until its first page arrives,
                    // and only that first page initialises it.
                    if (section.url() == null) {
                        section.init(sectionName, _dataSource.urlForPageNumber(i), i, !collapsedSections().contains(sectionName));
                        styleContentsItemFromFeed(section);
                    }
                }
                // Every page becomes an article appended under its section name, so articles keep
                // page order within a section.
                PPUniquePageToken token = PPUniquePageToken.uniquePageTokenForPageNumber(i, _dataSource);
                Article article = new Article(_dataSource.titleForPageNumber(i), _dataSource.urlForPageNumber(i), i, token);
                styleContentsItemFromFeed(article);


                if (!_adapter.articles().containsKey(sectionName)) {
                    ArrayList<Article> tmpArticleList = new ArrayList<>();
                    tmpArticleList.add(article);
                    _adapter.articles().put(sectionName, tmpArticleList);
                }
                else {
                    _adapter.articles().get(sectionName).add(article);
                }
            }

        }
        // remove sections that have no pages
        ArrayList<Section> sections = (ArrayList<Section>) _adapter.sections().clone();
        for (Section section : sections) {
            if (section.url() == null) {
                if (_adapter.sections().contains(section)) {
                    _adapter.sections().remove(section);
                }
            }
        }

        // One full refresh after all sections and articles are in place.
        _adapter.notifyDataSetChanged();
    }

    private void clearContent() {
        _adapter.sections().clear();
        _adapter.articles().clear();
        _adapter.notifyDataSetChanged();
    }

    @Override
    public void contentsItemClicked(PPUniquePageToken token) {
        contentView().selectPageWithToken(token);
    }

    @Override
    public void sectionExpand(String sectionName, boolean expand) {
        // The arguments are not used; the whole collapsed list is rebuilt from each section's
        // current expanded flag.
        saveCollapsedSections();
    }

    @Override
    public void loadImageViewForPageNumber(ImageView imageView, int pageNumber) {
        // A cached null means the page has no image, so the view is left unchanged.
        if (pageBitmaps.containsKey(pageNumber)) {
            Bitmap bitmap = pageBitmaps.get(pageNumber);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
        else {
            URL imageURL = null;
            // Requires the data source to be a KGFilteredDataSource or the cast throws;
            // out-of-range page numbers produce no URL.
            KGFilteredDataSource ds = (KGFilteredDataSource) dataSource();
            if (ds != null && pageNumber>-1 && pageNumber<ds.numberOfPages()) {
                // Reads the icon link from the page's Atom entry; non-file URLs are swapped for
                // the current document's cache URL, and only the URL path is handed to the loader.
                imageURL = ds.entryForPageNumber(pageNumber).urlFromQuery("atom:link[@rel='icon']/@href");
                if (imageURL != null && !imageURL.getProtocol().equals("file")) {
                    imageURL = document().cache().cacheURLForURL(imageURL);
                }
            }

            if (imageURL != null) {
                if (articleImageSize == null) {
                    // 100 by 50 in density-independent units, scaled to the display density.
                    articleImageSize = new Size(PPTheme.currentTheme().scaleToDisplayDensity(100.0f), PPTheme.currentTheme().scaleToDisplayDensity(50.0f));
                }
                // The loader gets the page number and the shared cache map along with the path and
                // size.
                new PPImageViewBitmapLoader(pageNumber, pageBitmaps, imageURL.getPath(), articleImageSize, imageView).execute();
            }
            else  {
                // put a null reference so that we won't try to load the same image again.
                pageBitmaps.put(pageNumber, null);
            }
        }
    }

    Document document() {
        return DocumentManager.sharedManager().currentlyReadingDocument();
    }

    /**
     * Loaded from storage once per fragment; the key includes the document's unique name so each
     * document keeps its own order, and a missing entry becomes an empty list.
     */
    ArrayList<String> orderedSections() {
        ArrayList<String> result;
        if (_orderedSections != null) {
            result = _orderedSections;
        }
        else {
            UserDefaults userDefaults = new UserDefaults();
            String key = String.format("PPTiledTableOfContentsProviderSectionOrder-%s", document().uniqueName());
            _orderedSections = userDefaults.stringsForKey(key);
            _orderedSections = (_orderedSections != null) ? _orderedSections : new ArrayList<String>();
            result = _orderedSections;
        }
        return result;
    }

    void saveOrderedSections() {
        // Skipped if the order was never read or there is no adapter; otherwise the list is
        // replaced by the adapter's current section titles, then written and synchronised.
        if (_orderedSections != null && _adapter != null) {
            UserDefaults userDefaults = new UserDefaults();
            _orderedSections.clear();
            for (Section section : _adapter.sections()) {
                _orderedSections.add(section.title());
            }
            String key = String.format("PPTiledTableOfContentsProviderSectionOrder-%s", document().uniqueName());
            userDefaults.setObject(_orderedSections, key);
            userDefaults.synchronize();
        }
    }

    /**
     * Same lazy loading as orderedSections, using the collapsed-sections key for the current
     * document.
     */
    ArrayList<String> collapsedSections() {
        ArrayList<String> result;
        if (_collapsedSections != null) {
            result = _collapsedSections;
        }
        else {
            UserDefaults userDefaults = new UserDefaults();
            String key = String.format("PPTiledTableOfContentsProviderCollapsedSections-%s", document().uniqueName());
            _collapsedSections = userDefaults.stringsForKey(key);
            _collapsedSections = (_collapsedSections != null) ? _collapsedSections : new ArrayList<String>();
            result = _collapsedSections;
        }
        return result;
    }

    void saveCollapsedSections() {
        UserDefaults userDefaults = new UserDefaults();
        // The stored list is cleared and refilled in place, so the cached field and storage match
        // afterwards.
        _collapsedSections.clear();
        for (Section section : _adapter.sections()) {
            if (!section.expanded()) {
                _collapsedSections.add(section.title());
            }
        }
        String key = String.format("PPTiledTableOfContentsProviderCollapsedSections-%s", document().uniqueName());
        userDefaults.setObject(_collapsedSections, key);
        userDefaults.synchronize();
    }

    void styleContentsItemFromFeed(ContentsItem contentsItem) {
        int textColor = PPColorUtils.NO_COLOR_PROVIDED;
        int backgroundColor = PPColorUtils.NO_COLOR_PROVIDED;

        // Only the first toc_style property of the item's page is used; with none, the item's
        // colours are not touched.
        ArrayList<String> styleProperties = _dataSource.propertiesForPageNumber(contentsItem.pageNumber(), "http://schema.pugpig.com/toc_style");
        if (styleProperties != null && styleProperties.size() > 0) {
            String styleString = styleProperties.get(0);
            Dictionary styleDictionary = PPStringUtils.dictionaryFromPugpigPropertyString(styleString);
            String hexColorString = null;
            String hexBackgroundColorString = null;

            // Sections prefer sectioncolor and sectionbackgroundcolor and fall back to color and
            // backgroundcolor; articles use only the plain keys. For example, a style with both
            // color and sectioncolor colours a section with sectioncolor and an article with
            // color.
            if (contentsItem instanceof Section) {
                hexColorString = (String)styleDictionary.objectForKey("sectioncolor");
                hexBackgroundColorString = (String)styleDictionary.objectForKey("sectionbackgroundcolor");
            }
            if (hexColorString==null) {
                hexColorString = (String)styleDictionary.objectForKey("color");
            }
            if (hexBackgroundColorString == null) {
                hexBackgroundColorString = (String)styleDictionary.objectForKey("backgroundcolor");
            }
            // A missing key leaves NO_COLOR_PROVIDED, which is still set on the item.
            textColor = (hexColorString == null) ? textColor : PPColorUtils.colorFromString(hexColorString);
            backgroundColor = (hexBackgroundColorString != null) ? PPColorUtils.colorFromString(hexBackgroundColorString) : backgroundColor;
            contentsItem.setColor(textColor);
            contentsItem.setBackgroundColor(backgroundColor);
        }
    }

}
