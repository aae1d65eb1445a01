package com.altero.pugpig.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * A one-section list whose rows (cells) come from its data source and whose row heights and
 * selection go through its delegate. A row is identified by its Integer index.
 */
public class TableView extends ListView {

    public interface Delegate {
        float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath);

        /** Returns the row to select instead, or null to select none. */
        Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath);

        void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath);

        void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath);
    }

    public interface DataSource {
        int tableViewNumberOfRowsInSection(TableView tableView, int section);

        /** Returns a cell from dequeueReusableCellWithIdentifier or cellWithIdentifier, filled in. */
        ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath);
    }

    private Delegate delegate;
    private DataSource dataSource;
    /** The scrolled-off row the list offers for the row being built. */
    private View reusableCell;

    public TableView(Context context) {
        super(context);
        setAdapter(new BaseAdapter() {
            public int getCount() {
                // With no data source the count is 0, so getView is never called and never reads a
                // null dataSource.
                return dataSource != null ? dataSource.tableViewNumberOfRowsInSection(TableView.this, 0) : 0;
            }

            public Object getItem(int position) { return position; }

            public long getItemId(int position) { return position; }

            public View getView(int position, View convertView, ViewGroup parent) {
                // Set only while the data source builds this cell, so
                // dequeueReusableCellWithIdentifier offers the recycled view for this row alone.
                reusableCell = convertView;
                ViewGroup cell = dataSource.tableViewCellForRowAtIndexPath(TableView.this, position);
                reusableCell = null;
                // The delegate's height is truncated to whole pixels. With no delegate the row is
                // as tall as its content.
                int height = delegate != null ? (int)delegate.tableViewHeightForRowAtIndexPath(TableView.this, position)
                                              : AbsListView.LayoutParams.WRAP_CONTENT;
                // MATCH_PARENT width makes every cell fill the row, whatever params it had before.
                cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
                if (delegate != null) delegate.tableViewWillDisplayCell(TableView.this, cell, position);
                return cell;
            }
        });
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (delegate == null) return;
                Integer row = delegate.tableViewWillSelectRowAtIndexPath(TableView.this, position);
                if (row != null) delegate.tableViewDidSelectRowAtIndexPath(TableView.this, row);
            }
        });
    }

    /** The width of the faded edge at the top and bottom of the list; 0 for none. */
    public void setShadowWidth(int width) {
        setVerticalFadingEdgeEnabled(width > 0);
        setFadingEdgeLength(width);
    }

    public void setDelegate(Delegate newDelegate) {
        // Rows are rebuilt so the new delegate's heights apply.
        delegate = newDelegate;
        ((BaseAdapter)getAdapter()).notifyDataSetChanged();
    }

    public void setDataSource(DataSource newDataSource) {
        // Rows are rebuilt from the new source.
        dataSource = newDataSource;
        ((BaseAdapter)getAdapter()).notifyDataSetChanged();
    }

    /**
     * A cell made earlier with this identifier that is free for reuse, or null.
     */
    public ViewGroup dequeueReusableCellWithIdentifier(String identifier) {
        // A cell is reused only when its tag matches, so a cell of another kind is never handed
        // back.
        return (reusableCell != null && identifier.equals(reusableCell.getTag())) ? (ViewGroup)reusableCell : null;
    }

    public ViewGroup cellWithIdentifier(String identifier) {
        RelativeLayout cell = new RelativeLayout(getContext());
        // dequeueReusableCellWithIdentifier matches on this tag.
        cell.setTag(identifier);
        return cell;
    }
}
