/*
 * Renders one article as a square card with colors and font from the current theme, overridden by
 * the article's own colors when provided. The constructor inflates the card layout, sets the
 * title, asks the delegate to load the page image and styles the card once; later selection
 * changes show only when updateCard is called after setSelected.
 */
package com.altero.pugpig.ui.tiles;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPColorUtils;

public class ArticleView extends LinearLayout {

	private int _selectionBackgroundColor;
	private int _selectionTextColor;
	private int _articleBackgroundColor;
	private int _articleTextColor;

	private Font _articleFont;

	private RecyclerViewDelegate _recyclerViewDelegate;
	private CardView _cardView;
	private boolean _selected = false;
	private TextView _title;
	private ImageView _image;

	public ArticleView(Context context, Article article, RecyclerViewDelegate recyclerViewDelegate) {
		super(context);
		_recyclerViewDelegate = recyclerViewDelegate;

		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_VERTICAL);

		PPTheme theme = PPTheme.currentTheme();
		_articleBackgroundColor = theme.colorForKey("TableOfContents.Article.BackgroundColor");
		_selectionBackgroundColor = theme.colorForKey("TableOfContents.SelectionBackgroundColor");
		_selectionTextColor = PPTheme.colorForBackgroundColor(theme.colorForKey("TableOfContents.SelectionTextColor"), _selectionBackgroundColor);
		_articleTextColor = PPTheme.colorForBackgroundColor(theme.colorForKey("TableOfContents.Article.TextColor"), _articleBackgroundColor);
		// The default size of 14 is divided by the theme's display scale before the font lookup.
		_articleFont = theme.fontForKey("TableOfContents.Article.Font", 14.0f / theme.displayScale());

		// NO_COLOR_PROVIDED means no override, so the theme colors are kept.
		if (article.color() != PPColorUtils.NO_COLOR_PROVIDED)
			_articleTextColor = article.color();

		if (article.backgroundColor() != PPColorUtils.NO_COLOR_PROVIDED)
			_articleBackgroundColor = article.backgroundColor();

		// The same dimension gives width and height, with a 10 pixel margin on each side.
		int size = (int)getResources().getDimension(R.dimen.article_item_height);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
		lp.setMargins(10, 10, 10, 10);
		setLayoutParams(lp);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tiles_article_item, this, true);

		_cardView = (CardView) findViewById(R.id.card_view);
		// Children are found by position, so the layout must keep the image first and the title
		// second inside the card's first child.
		RelativeLayout rl = (RelativeLayout)_cardView.getChildAt(0);
		_title = (TextView)rl.getChildAt(1);
		_image = (ImageView)rl.getChildAt(0);
		_title.setText(article.title());
		if (_recyclerViewDelegate != null)
			_recyclerViewDelegate.loadImageViewForPageNumber(_image, article.pageNumber());
		updateCard();
	}

	@Override
	public void setSelected(boolean b) {
		_selected = b;
	}

	@Override
	public boolean isSelected() {
		return _selected;
	}

	public void updateCard() {

		if (_selected) {
			_cardView.setCardBackgroundColor(_selectionBackgroundColor);
			_title.setTextColor(_selectionTextColor);
		}
		else {
			_cardView.setCardBackgroundColor(_articleBackgroundColor);
			_title.setTextColor(_articleTextColor);
			// Typeface and size are set only here; a selected card keeps those of the last
			// unselected update, which the constructor performs since _selected starts false.
			_title.setTypeface(_articleFont.typeface);
			_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, _articleFont.size);
		}
	}
}
