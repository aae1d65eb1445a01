package com.altero.pugpig.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.PPStringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Proxy;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ShareManagerTest {

    /** A laid out page control on page 1 of three pages titled "Page n" at https://example.com/pn. */
    static class Page extends View implements PagedDocControl {
        final Object source = Proxy.newProxyInstance(Page.class.getClassLoader(), new Class[] {DocumentExtendedDataSource.class},
            (proxy, method, args) -> method.getName().equals("numberOfPages") ? (Object) 3
                : method.getName().equals("titleForPageNumber") ? "Page " + args[0]
                : method.getName().equals("externalURLForPageNumber") ? new URL("https://example.com/p" + args[0]) : null);
        Page() { super(RuntimeEnvironment.getApplication()); layout(0, 0, 20, 30); }
        public DocumentDataSource dataSource() { return (DocumentDataSource) source; }
        public int pageNumber() { return 1; }
        public String stringByEvaluatingScript(String js) { return null; }
        public void addObserver(Object observer, String key, int options, Object context) {}
        public void removeObserver(Object observer, String key) {}
        public void willChangeValueForKey(String key) {}
        public void didChangeValueForKey(String key) {}
    }

    @Test
    public void sharingAPageOffersEachAppOnceWithItsTextAndSnapshot() throws Exception {
        Application.initialise(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(FileProvider.class, "com.bririren.aaandroid.files");
        install("com.twitter.android", "text/plain");
        install("org.example.notes", "text/plain");
        install("org.example.mail", "message/rfc822");

        // set up as ContentViewController.showSharingActionSheet does
        Page page = new Page();
        EmailSharing email = new EmailSharing(page);
        email.setSubjectFormat(format("email_subjectformat"));
        email.setBodyFormat(format("email_bodyformat_with_shareurl"));
        email.setAttachSnapshot(false);
        TwitterSharing twitter = new TwitterSharing(page);
        twitter.setTweetFormat(format("twitter_tweetformat"));
        GenericSharing generic = new GenericSharing(page);
        generic.setSubjectFormat(format("generic_subjectformat"));
        generic.setTextFormat(format("generic_textformat"));
        ShareManager sharing = new ShareManager("Share via");
        sharing.addSharingService(new FacebookSharing(page));
        sharing.addSharingService(twitter);
        sharing.addSharingService(email);
        sharing.addSharingService(generic);
        sharing.share();

        Intent chooser = shadowOf((android.app.Application) Application.context()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Parcelable[] first = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(2, first.length); // no Facebook app; Twitter once, from the Twitter service
        Intent tweet = (Intent) first[0], mail = (Intent) first[1];
        Intent notes = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", tweet.getComponent().getPackageName());
        assertEquals("Page 1 - https://example.com/p1", tweet.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Page 1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I thought you might like this: Page 1\n\nhttps://example.com/p1", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("org.example.notes", notes.getComponent().getPackageName());
        assertEquals("Page 1 https://example.com/p1", notes.getStringExtra(Intent.EXTRA_TEXT));
        Uri snapshot = notes.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.bririren.aaandroid.files/cache/sharing/page.png", snapshot.toString());
        assertNotEquals(-1, Application.context().getContentResolver().openInputStream(snapshot).read());
    }

    private static String format(String name) {
        return PPStringUtils.getLocalizedString("pugpig_sharing_" + name, "");
    }

    private static void install(String packageName, String type) throws Exception {
        ShadowPackageManager apps = shadowOf(Application.context().getPackageManager());
        ComponentName activity = new ComponentName(packageName, packageName + ".Share");
        apps.addActivityIfNotPresent(activity);
        apps.addIntentFilterForActivity(activity, new IntentFilter(Intent.ACTION_SEND, type));
    }
}
