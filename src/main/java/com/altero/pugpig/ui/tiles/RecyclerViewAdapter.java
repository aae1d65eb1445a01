/*
 * Shows one row per section, bound with the article list stored under that section's title and the
 * shared edit-mode flag. Edit mode, section moves and selection changes all rebind every row
 * through notifyDataSetChanged.
 */
package com.altero.pugpig.ui.tiles;

import android.support.v4.util.SimpleArrayMap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;

import java.util.ArrayList;
import java.util.Collections;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder>
{
	private ArrayList<Section>              _sections;
	private SimpleArrayMap<String,ArrayList<Article>> _articles;
	private boolean                         _editMode;
	private RecyclerViewDelegate            _recyclerViewDelegate;

	public RecyclerViewAdapter(RecyclerViewDelegate recyclerViewDelegate) {
		_sections = new ArrayList<>();
		_articles = new SimpleArrayMap<>();
		_editMode = false;
		_recyclerViewDelegate = recyclerViewDelegate;
	}

	@Override
	public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tiles_view_adapter, null);
		return new RecyclerViewHolder(itemLayoutView, _recyclerViewDelegate);
	}

	@Override
	public void onBindViewHolder(final RecyclerViewHolder holder, int position) {
		Section section = sections().get(position);
		// SimpleArrayMap.get returns null for a title with no entry, so bindData may receive null.
		holder.bindData(section, articles().get(section.title()), _editMode);
	}

	@Override
	public int getItemCount() {
		return sections().size();
	}

	public ArrayList<Section> sections() { return _sections; }

	public SimpleArrayMap<String,ArrayList<Article>> articles() { return _articles; }

	public void setEditMode(boolean mode) {
		_editMode = mode;
		notifyDataSetChanged();
	}

	/**
	 * Shifts a section by swapping neighbours: old 3 to new 1 swaps 3 with 2, then 2 with 1,
	 * moving the former items 1 and 2 down one place.
	 */
	public void moveSection(int oldPosition, int newPosition) {
		if (oldPosition > newPosition)
			for (int i = oldPosition; i > newPosition; i--)
				Collections.swap(sections(), i, i - 1);
		else
			for (int i = oldPosition; i < newPosition; i++)
				Collections.swap(sections(), i, i + 1);
		notifyDataSetChanged();
	}

	public void setSelectedArticle(PPUniquePageToken selectedArticleToken) {
		// The token is a static field of RecyclerViewHolder, so every holder sees the same value
		// after the rebind.
		RecyclerViewHolder.selectedArticleToken = selectedArticleToken;
		notifyDataSetChanged();
	}
}
