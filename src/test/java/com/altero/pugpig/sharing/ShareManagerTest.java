/*
 * Sets up sharing as the content screen would, then checks the chooser intent that ShareManager
 * starts. A page view with a proxy data source supplies the title and URL for page 1, two packages
 * are registered for plain-text sends, and three sharing services are added. The chooser's initial
 * intents and main intent are read back for their text, target package and snapshot stream. The
 * snapshot URI is then opened through FileProvider to check that it has bytes.
 */
package com.altero.pugpig.sharing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.*;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.PPStringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ShareManagerTest {

    // shows page 1 of three, titled "Page n" at https://example.com/pn
    static class Page extends View implements PagedDocControl {
        /**
         * The fixed 20×30 layout gives the page a non-zero size for its snapshot.
         */
        Page() { super(RuntimeEnvironment.getApplication()); layout(0, 0, 20, 30); }
        public DocumentDataSource dataSource() {
            // Each call builds a proxy whose handler answers by method name: 3 pages, "Page n" as
            // the title and an external URL for page n, with null for every other method.
            return (DocumentDataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {DocumentExtendedDataSource.class},
                (proxy, method, args) -> method.getName().equals("numberOfPages") ? (Object) 3
                    : method.getName().equals("titleForPageNumber") ? "Page " + args[0]
                    : method.getName().equals("externalURLForPageNumber") ? new URL("https://example.com/p" + args[0]) : null);
        }
        /**
         * The page number is always 1, so the texts and URLs name page 1.
         */
        public int pageNumber() { return 1; }
        public String stringByEvaluatingScript(String js) { return null; }
        /**
         * Observer and script calls do nothing here.
         */
        public void addObserver(Object observer, String key, int options, Object context) {}
        public void removeObserver(Object observer, String key) {}
        public void willChangeValueForKey(String key) {}
        public void didChangeValueForKey(String key) {}
    }

    @Test
    public void pageIsOfferedOnceToEachAppWithItsTextAndSnapshot() throws Exception {
        Application.initialise(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(FileProvider.class, "com.bririren.aaandroid.files");
        // Both packages get a Share activity that accepts ACTION_SEND of text/plain, so the
        // package manager lists them as send targets.
        for (String app : new String[] {"com.twitter.android", "org.example.notes"}) {
            ComponentName activity = new ComponentName(app, app + ".Share");
            shadowOf(Application.context().getPackageManager()).addActivityIfNotPresent(activity);
            shadowOf(Application.context().getPackageManager()).addIntentFilterForActivity(activity, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        }

        // as ContentViewController.showSharingActionSheet sets them up
        Page page = new Page();
        TwitterSharing twitter = new TwitterSharing(page);
        // The formats are the localized strings read by format() below.
        twitter.setTweetFormat(format("twitter_tweetformat"));
        GenericSharing generic = new GenericSharing(page);
        generic.setTextFormat(format("generic_textformat"));
        ShareManager sharing = new ShareManager("Share via");
        sharing.addSharingService(new FacebookSharing(page));
        sharing.addSharingService(twitter);
        sharing.addSharingService(generic);
        // share() starts one chooser through the application context, which Robolectric records.
        sharing.share();

        Intent chooser = shadowOf((android.app.Application) Application.context()).getNextStartedActivity();
        Parcelable[] first = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, first.length); // no Facebook app; Twitter once, for the Twitter service
        // The main intent goes to the other package and carries the generic text.
        Intent tweet = (Intent) first[0], notes = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The tweet text puts a dash between title and URL; the generic text uses a space.
        assertEquals("Page 1 - https://example.com/p1", tweet.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("org.example.notes", notes.getComponent().getPackageName());
        assertEquals("Page 1 https://example.com/p1", notes.getStringExtra(Intent.EXTRA_TEXT));
        Uri snapshot = notes.getParcelableExtra(Intent.EXTRA_STREAM);
        // The snapshot is a PNG in the cache directory's sharing folder, served by FileProvider.
        assertEquals("content://com.bririren.aaandroid.files/cache/sharing/page.png", snapshot.toString());
        // Reading a first byte other than -1 shows that the snapshot file exists and is not empty.
        assertNotEquals(-1, Application.context().getContentResolver().openInputStream(snapshot).read());
    }

    private static String format(String name) {
        return PPStringUtils.getLocalizedString("pugpig_sharing_" + name, "");
    }
}
