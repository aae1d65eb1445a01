/*
 * Callbacks the tile views use to expand sections, report clicked items and load page images into
 * image views.
 */
package com.altero.pugpig.ui.tiles;

import android.widget.ImageView;

import com.altero.pugpig.net.datasource.PPUniquePageToken;

public interface RecyclerViewDelegate
{
	void sectionExpand(String sectionTitle, boolean expand);

	void contentsItemClicked(PPUniquePageToken preferredSuccessor);

	void loadImageViewForPageNumber(ImageView iv, int pageNumber);
}
