/*
 * Fills a TableOfContentsControl's list and handles its row picks. setupTableOfContents makes one
 * delegate and registers it as both the control's delegate and its data source; the table then
 * asks it for row counts, cells and heights. The row count, the row-to-page mapping, the selected
 * row and the pages all come from the control, so the delegate keeps no list of its own. Cells are
 * built once by newCell and refilled for each row. Icons are cached by page number in a map that
 * is also handed to each loader it starts.
 */
package com.altero.pugpig.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPImageViewBitmapLoader;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Makes the rows of a TableOfContentsControl and passes picked rows back to it. A row shows the
 * page's section above its title and, placed by the icon style, the page's icon (its atom
 * link rel="icon"). Colours and fonts come from the theme keys TableOfContents.*; a page's
 * toc_style "color" and "backgroundcolor" override the row colours, and the selected row takes
 * the selection colours.
 */
public class PPTableOfContentsDelegate implements TableView.Delegate, TableView.DataSource {

    /**
     * Unspecified and None both give rows without an icon view; only Left and Right add one.
     */
    public enum IconStyle { Unspecified, Left, Right, None }

    /**
     * View ids looked up with findViewById inside each cell; ICON is also the anchor for the
     * text's RIGHT_OF or LEFT_OF rule.
     */
    private static final int ICON = 1, SECTION = 2, TITLE = 3;

    private final TableOfContentsControl _tableOfContents;
    private final IconStyle _iconStyle;
    /** Icons by page number; null for a page without an icon or whose icon is loading. */
    private final HashMap<Integer, Bitmap> _icons = new HashMap<Integer, Bitmap>();

    PPTableOfContentsDelegate(TableOfContentsControl tableOfContents, IconStyle iconStyle) {
        _tableOfContents = tableOfContents;
        _iconStyle = iconStyle;
    }

    /** Sets the control's rows up to place page icons by the icon style (Unspecified as None). */
    public static void setupTableOfContents(TableOfContentsControl tableOfContents, IconStyle iconStyle) {
        PPTableOfContentsDelegate delegate = new PPTableOfContentsDelegate(tableOfContents, iconStyle);
        // The same object serves as delegate and data source, so both roles see the same icon
        // style and icon cache.
        tableOfContents.setDelegate(delegate);
        tableOfContents.setDataSource(delegate);
    }

    boolean showsIcons() {
        return _iconStyle == IconStyle.Left || _iconStyle == IconStyle.Right;
    }

    @Override
    public int tableViewNumberOfRowsInSection(TableView tableView, int section) {
        // The table has a single section, so the section argument is ignored and the control's row
        // count is returned.
        return _tableOfContents.numberOfRows();
    }

    @Override
    public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer row) {
        // The icon style is part of the reuse key (for example "TableOfContentsCellLeft"), so a
        // cell laid out for one style is never reused for another.
        String identifier = "TableOfContentsCell" + _iconStyle;
        ViewGroup cell = tableView.dequeueReusableCellWithIdentifier(identifier);
        if (cell == null)
            cell = newCell(tableView.cellWithIdentifier(identifier));

        PPTheme theme = PPTheme.currentTheme();
        DocumentExtendedDataSource pages = _tableOfContents.pages();
        // Rows map to pages through the control, so a row index need not equal its page number.
        int pageNumber = _tableOfContents.pageNumberForRow(row);

        int textColor = theme.colorForKey("TableOfContents.Article.TextColor");
        int sectionColor = theme.colorForKey("TableOfContents.Section.TextColor");
        int backgroundColor = theme.colorForKey("TableOfContents.Article.BackgroundColor");
        ArrayList<String> styles = pages.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/toc_style");
        // Only the first toc_style property is read; its "color" sets both the title and section
        // colours.
        if (styles != null && styles.size() > 0) {
            Dictionary style = PPStringUtils.dictionaryFromPugpigPropertyString(styles.get(0));
            if (style.objectForKey("color") != null)
                textColor = sectionColor = PPColorUtils.colorFromString((String) style.objectForKey("color"));
            if (style.objectForKey("backgroundcolor") != null)
                backgroundColor = PPColorUtils.colorFromString((String) style.objectForKey("backgroundcolor"));
        }
        // The selection colours are applied after the page style, so on the selected row they win
        // over it.
        if (_tableOfContents.isSelectedRow(row)) {
            backgroundColor = theme.colorForKey("TableOfContents.SelectionBackgroundColor");
            textColor = sectionColor = theme.colorForKey("TableOfContents.SelectionTextColor");
        }
        // A background of NO_COLOR_PROVIDED falls back to transparent.
        cell.setBackgroundColor(backgroundColor == PPColorUtils.NO_COLOR_PROVIDED ? Color.TRANSPARENT : backgroundColor);

        TextView section = (TextView) cell.findViewById(SECTION);
        String sectionName = pages.sectionForPageNumber(pageNumber);
        section.setText(sectionName);
        // With no section name the section view is GONE, so the title sits alone in the text
        // column.
        section.setVisibility(PPStringUtils.isNullOrEmpty(sectionName) ? View.GONE : View.VISIBLE);
        section.setTextColor(PPTheme.colorForBackgroundColor(sectionColor, backgroundColor));

        TextView title = (TextView) cell.findViewById(TITLE);
        title.setText(pages.titleForPageNumber(pageNumber));
        title.setTextColor(PPTheme.colorForBackgroundColor(textColor, backgroundColor));

        // Without icons the cell has no ICON view, so the lookup is skipped.
        if (showsIcons())
            loadIcon((ImageView) cell.findViewById(ICON), pageNumber);
        return cell;
    }

    /** Lays the cell out: the icon on its side (none without icons) and beside it section and title. */
    private ViewGroup newCell(ViewGroup cell) {
        PPTheme theme = PPTheme.currentTheme();
        // The 8 padding and 48 minimum height are scaled from density-independent units to pixels.
        int padding = (int) theme.scaleToDisplayDensity(8);
        cell.setMinimumHeight((int) theme.scaleToDisplayDensity(48));
        cell.setPadding(padding, padding, padding, padding);

        LinearLayout text = new LinearLayout(cell.getContext());
        text.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The text column is centred vertically, so short text lines up with the middle of the
        // 48-unit icon.
        textParams.addRule(RelativeLayout.CENTER_VERTICAL);
        if (showsIcons()) {
            int size = (int) theme.scaleToDisplayDensity(48);
            ImageView icon = new ImageView(cell.getContext());
            icon.setId(ICON);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(size, size);
            iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
            boolean left = _iconStyle == IconStyle.Left;
            // For Right, the icon goes to the parent's right and the text to its left; the padding
            // margin goes on the side that faces the icon.
            iconParams.addRule(left ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
            textParams.addRule(left ? RelativeLayout.RIGHT_OF : RelativeLayout.LEFT_OF, ICON);
            if (left)
                textParams.leftMargin = padding;
            else
                textParams.rightMargin = padding;
            cell.addView(icon, iconParams);
        }
        cell.addView(text, textParams);

        TextView section = new TextView(cell.getContext());
        section.setId(SECTION);
        Font sectionFont = theme.fontForKey("TableOfContents.Section.Font", 12);
        section.setTypeface(sectionFont.typeface);
        section.setTextSize(TypedValue.COMPLEX_UNIT_PX, sectionFont.size);
        text.addView(section);

        TextView title = new TextView(cell.getContext());
        title.setId(TITLE);
        Font titleFont = theme.fontForKey("TableOfContents.Article.Font", 16);
        title.setTypeface(titleFont.typeface);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFont.size);
        text.addView(title);
        return cell;
    }

    /** Shows the page's icon, loading it off the UI thread the first time. */
    private void loadIcon(ImageView icon, int pageNumber) {
        // The tag records which page this possibly reused view now shows.
        icon.setTag(pageNumber);
        // A null from get, for a page never asked for or still loading, clears any bitmap left by
        // the reused cell's previous page.
        icon.setImageBitmap(_icons.get(pageNumber));
        if (_icons.containsKey(pageNumber))
            return;
        // put a null first so that the same icon is not loaded twice
        _icons.put(pageNumber, null);
        DocumentExtendedDataSource pages = _tableOfContents.pages();
        URL iconURL = null;
        // Icon URLs come only from data sources that provide atom entries; without one no icon is
        // loaded.
        if (PPDataSourceUtils.implementsEntryForPageNumber(pages)) {
            AtomEntry entry = PPDataSourceUtils.entryForPageNumber(pages, pageNumber);
            iconURL = entry != null ? entry.urlFromQuery("atom:link[@rel='icon']/@href") : null;
        }
        Document document = DocumentManager.sharedManager().currentlyReadingDocument();
        // Non-file URLs are swapped for the current document's cache URL; file URLs and cases with
        // no document reading keep the original.
        if (iconURL != null && !iconURL.getProtocol().equals("file") && document != null)
            iconURL = document.cache().cacheURLForURL(iconURL);
        if (iconURL != null) {
            float size = PPTheme.currentTheme().scaleToDisplayDensity(48);
            // Only the URL's path is passed, and the requested size is the same 48-unit square as
            // the icon view.
            new PPImageViewBitmapLoader(pageNumber, _icons, iconURL.getPath(), new Size(size, size), icon).execute();
        }
    }

    @Override
    public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer row) {
        // Returns the WRAP_CONTENT constant (-2) instead of a pixel height, leaving the row's size
        // to its content and the 48-unit minimum.
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer row) {
        // Any row may be selected, unchanged.
        return row;
    }

    @Override
    public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer row) {
        // Selection state lives in the control, which cellForRow then reads through isSelectedRow.
        _tableOfContents.selectRow(row);
    }

    @Override
    public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer row) {
    }
}
