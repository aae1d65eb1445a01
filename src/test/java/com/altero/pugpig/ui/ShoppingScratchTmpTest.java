package com.altero.pugpig.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.net.FileURLCache;
import com.altero.pugpig.util.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShoppingScratchTmpTest {
    @Test
    public void lists() throws Exception {
        Application.initialise(RuntimeEnvironment.getApplication());
        final FileURLCache fc = new FileURLCache();
        fc.initWithPath(Files.createTempDirectory("c").toString());
        URL products = new URL("http://127.0.0.1:1/products.xml");
        fc.setData(("<feed xmlns='http://www.w3.org/2005/Atom'><entry><id>p1</id><title>Mug</title><summary>A mug</summary><link href='mug.html'/></entry>"
            + "<entry><id>p2</id><title>Hat</title><summary>A hat</summary></entry></feed>").getBytes(), products);
        Document doc = new Document() {
            public DocumentCache cache() { return fc; }
            public String name() { return "Issue"; }
        };
        ArrayList links = new ArrayList();
        Dictionary l = new Dictionary(); l.setObject("http://schema.pugpig.com/products", "rel"); l.setObject(products.toString(), "href");
        links.add(l);
        doc.setLinks(links);
        assertEquals(products, ShoppingViewController.productURLFromDocument(doc));
        BrowserViewController host = Robolectric.buildActivity(BrowserViewController.class).setup().get();
        host.presentViewController(ViewLauncher.launcherForClass(ShoppingViewController.class, doc, products, new URL("pugpig://browseproductlist?id=p2")));
        ShoppingViewController s = Robolectric.buildActivity(ShoppingViewController.class, shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup root = s.view();
        LinearLayout list = (LinearLayout) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        assertEquals(2, list.getChildCount());
        assertEquals("Mug", ((TextView)((LinearLayout) list.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("Issue", s.getTitle().toString());
        list.getChildAt(0).performClick();
        Intent i = shadowOf(s).getNextStartedActivity();
        BrowserViewController b = Robolectric.buildActivity(BrowserViewController.class, i).setup().get();
        assertEquals("http://127.0.0.1:1/mug.html", b.activeUrl.toString());
    }
}
