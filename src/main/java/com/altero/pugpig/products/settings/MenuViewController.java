package com.altero.pugpig.products.settings;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.products.lib.R;

import java.util.ArrayList;

/**
 * The master/detail shape shared by the settings and account screens: a list of the menu
 * options, and in its place the detail of the tapped item until Back returns to the list.
 */
abstract class MenuViewController extends StandardViewController implements Callbacks, AdapterView.OnItemClickListener {

	protected final MenuOptions menuOptions = new MenuOptions();
	private RelativeLayout root;
	private ListView list;
	/**
	 * Set while a detail is shown, null while the list is shown; onCreate opens straight to this
	 * item when it was set beforehand.
	 */
	String detailItem;

	MenuViewController() {
		super(R.layout.plainview);
	}

	/**
	 * Returns the field itself, so changes to it show in the analytics names.
	 */
	public MenuOptions menuOptions() {
		return menuOptions;
	}

	/** The screen name for analytics and the title, e.g. "Settings". */
	abstract String screenName();

	/** The view showing the item; null when the item opens no detail. */
	abstract View detailView(String itemID);

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = (RelativeLayout) findViewById(R.id.root);
		list = new ListView(this);
		list.setOnItemClickListener(this);
		if (detailItem != null) showItem(detailItem);
		else showList();
	}

	void showList() {
		detailItem = null;
		setTitle(screenName());
		// Titles are copied in key order, so list position i is the i-th key used in onItemClick.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>(menuOptions.values())));
		show(list);
		PPAnalyticsManager.sharedInstance().setScreen("/" + screenName());
	}

	void showItem(String itemID) {
		View detail = detailView(itemID);
		// An item with no detail, such as one opening another screen, leaves the list shown and
		// detailItem unchanged.
		if (detail == null) return;
		detailItem = itemID;
		setTitle(menuOptions.get(itemID));
		show(detail);
		PPAnalyticsManager.sharedInstance().setScreenDetail(this, itemID);
	}

	/** Rebuilds the shown detail, e.g. after signing in or out. */
	void refresh() {
		if (detailItem != null) show(detailView(detailItem));
	}

	private void show(View view) {
		root.removeAllViews();
		root.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Relies on the adapter holding the titles in key order; changing menuOptions while the
		// list shows would shift positions.
		showItem(new ArrayList<String>(menuOptions.keySet()).get(position));
	}

	public void onBackPressed() {
		// Back from a detail returns to the list instead of leaving the screen.
		if (detailItem != null) showList();
		else super.onBackPressed();
	}
}
