package com.altero.pugpig.ui;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

/**
 * The products of an issue (Config Features "Enable Shopping"). An issue has products when its
 * OPDS entry links an Atom feed of them with rel "http://schema.pugpig.com/products"; the feed is
 * kept in the cache. Each product entry shows its title and summary, and a tap opens its
 * page (the entry's alternate link) in the in-app browser. The "browseproductlist" command that
 * opens the list may name a product by its atom:id in the query parameter "id"; the list starts
 * at that product.
 */
public class ShoppingViewController extends StandardViewController {
    static final String PRODUCTS_REL = "http://schema.pugpig.com/products";

    private Document _document;
    private URL _productsURL;
    private URL _commandURL;
    private LinearLayout _productList;

    public Object initWithDocument(Document document, URL productsURL, URL commandURL) {
        _document = document;
        _productsURL = productsURL;
        _commandURL = commandURL;
        return this;
    }

    /** The products feed, or null when it has none. */
    public static URL productURLFromDocument(Document document) {
        if (document.links() != null) {
            for (Object o : document.links()) {
                Dictionary link = (Dictionary) o;
                if (PRODUCTS_REL.equals(link.objectForKey("rel")))
                    return URLUtils.URLWithString((String) link.objectForKey("href"));
            }
        }
        return null;
    }

    /** Fetches the products feed into its cache (a conditional request when it is there). */
    public static void refreshProductsForDocument(Document document) {
        final URL url = productURLFromDocument(document);
        if (url != null) {
            document.cache().downloadURL(url, new RunnableWith<Boolean>() {
                public void run(Boolean succeeded) {
                    if (!succeeded)
                        Helper.Log("Shopping: products %s not refreshed", url);
                }
            });
        }
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        setTitle(_document.name());
        _productList = new LinearLayout(getContext());
        _productList.setOrientation(LinearLayout.VERTICAL);
        android.widget.ScrollView scroller = new android.widget.ScrollView(getContext());
        scroller.addView(_productList);
        view().addView(scroller, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The list may be opened before the refresh has brought the feed: it is fetched then.
        if (_document.cache().dataForURL(_productsURL) != null) {
            showProducts();
        } else {
            _document.cache().downloadURL(_productsURL, new RunnableWith<Boolean>() {
                public void run(Boolean succeeded) {
                    Dispatch.performSelectorOnMainThread(ShoppingViewController.this, "showProducts", null);
                }
            });
        }
    }

    void showProducts() {
        if (_productList == null)
            return;
        _productList.removeAllViews();
        AtomFeed feed = new AtomFeed();
        feed.initWithData(_document.cache().dataForURL(_productsURL));
        feed.setBaseURL(_productsURL);
        String firstId = _commandURL == null ? null : (String) URLUtils.URLQueryParameters(_commandURL).objectForKey("id");
        View first = null;
        int padding = Math.round(PPTheme.currentTheme().outerGutter());

        for (int i = 0; i < feed.numberOfEntries(); i++) {
            AtomEntry entry = feed.entryAtIndex(i);
            TextView title = new TextView(getContext());
            title.setText(feed.stringFromQuery("atom:title", entry.node()));
            title.setTypeface(Typeface.DEFAULT_BOLD);
            TextView summary = new TextView(getContext());
            summary.setText(feed.stringFromQuery("atom:summary", entry.node()));

            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            row.addView(title);
            row.addView(summary);
            final URL page = entry.alternateLink();
            if (page != null) {
                row.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showProductPage(page);
                    }
                });
            }
            _productList.addView(row);
            if (firstId != null && firstId.equals(feed.stringFromQuery("atom:id", entry.node())))
                first = row;
        }

        if (feed.numberOfEntries() == 0) {
            TextView empty = new TextView(getContext());
            empty.setText(PPStringUtils.getLocalizedString("pugpig_label_shopping_noproducts", "There are no products for this issue."));
            empty.setPadding(padding, padding, padding, padding);
            _productList.addView(empty);
        }
        if (first != null) {
            final View target = first;
            _productList.post(new Runnable() {
                public void run() {
                    ((android.widget.ScrollView) _productList.getParent()).scrollTo(0, target.getTop());
                }
            });
        }
    }

    private void showProductPage(final URL page) {
        ViewLauncher launcher = ViewLauncher.launcherForClass(BrowserViewController.class);
        launcher.onInit(new RunnableWith<ViewController>() {
            public void run(ViewController vc) {
                ((BrowserViewController) vc).loadURL(page);
            }
        });
        presentViewController(launcher);
    }

    @Override
    public void viewDidUnload() {
        _productList = null;
        super.viewDidUnload();
    }
}
