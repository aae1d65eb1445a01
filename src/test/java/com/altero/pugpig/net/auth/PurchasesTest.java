/*
 * Robolectric tests that run the app's purchase and sign-in flows against a local PublisherServer
 * and the test's own Google Play and Amazon store classes. setUp clears the purchase code's static
 * singletons so each test builds them anew. It then starts the server, rewrites the configured
 * authorisation URLs to the server's port and points the app's feed at it. Each test launches the
 * start screen, acts through its Buy button or the account screen, and waits for the button text,
 * the subscriber state or the server's request log to change. tearDown stops the server and
 * empties each store's owned map, so a payment made in one test never carries into the next.
 */
package com.altero.pugpig.net.auth;

import static com.altero.pugpig.TestSupport.launchAppAfresh;
import static com.altero.pugpig.TestSupport.find;
import static com.altero.pugpig.TestSupport.issueButton;
import static com.altero.pugpig.TestSupport.started;
import static com.altero.pugpig.TestSupport.waitAdvancingUntil;
import static com.altero.pugpig.TestSupport.setStatic;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.net.auth.google.Inventory;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PaywallView;
import com.altero.pugpig.util.Dictionary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import publisher.PublisherServer;
import store.AmazonAppstore;
import store.GooglePlayBilling;

/** Buying from the start screen's Buy button with each store, and signing in on the account screen. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /**
     * The paid issue's UUID. It is used both to look up its Document and as the product identifier
     * that the test pays for in each store.
     */
    static final String PAID = "5d783777-8b24-456f-844f-315dec830761";
    private final Context context = RuntimeEnvironment.getApplication();
    private PublisherServer server;
    private StartViewController start;
    /**
     * Starts null. answerPurchaseScreen compares the shadow's latest request against this
     * reference, so each call answers only a request it has not answered yet.
     */
    private ShadowActivity.IntentSenderRequest screen;    // the store's purchase screen last answered

    @Before
    public void setUp() throws Exception {
        launchAppAfresh();
        // These statics cache managers and store state between tests. Nulling them, with a fresh
        // Inventory and storeToBuyFrom back to 0, makes this test's launch build them again
        // against this test's server.
        setStatic(PPPurchasesManager.class, "sharedManager", null);
        setStatic(AmazonManager.class, "sharedInstance", null);
        setStatic(GoogleAuthorisation.class, "mHelper", null);
        setStatic(GoogleAuthorisation.class, "inventory", new Inventory());
        setStatic(GoogleAuthorisation.class, "storeIsAvailableFlag", null);
        setStatic(KGMultipleStoreAuthorisation.class, "storeToBuyFrom", 0);
        // Started on port 0. The port actually in use is read back through server.port() when the
        // configured URLs are rewritten.
        server = PublisherServer.start(0);
        // the shipped Config.plist "Authorisation", moved to this server's port
        for (Object o : PPConfig.sharedConfig().authProviders())
            ((Dictionary) o).map().replaceAll((k, v) -> v instanceof String ? ((String) v).replaceAll("127\\.0\\.0\\.1:\\d+", "127.0.0.1:" + server.port()) : v);
        ((AppDelegate) Application.delegate()).resetActiveEndpoint(server.feedURL());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        for (Class<?> store : new Class<?>[] {AmazonAppstore.class, GooglePlayBilling.class}) {    // the stores own nothing again
            // owned is a private static map in each store class. Reflection opens it, and
            // get(null) is valid only because the field is static.
            Field owned = store.getDeclaredField("owned");
            owned.setAccessible(true);
            ((Map<?, ?>) owned.get(null)).clear();
        }
    }

    @Test
    public void signInOnTheAccountScreenOpensProtectedPagesOfAFreeIssue() throws Exception {
        launch();
        // Looked up before any sign-in, so the same Document instance is the one checked after
        // purchase and after the feed change.
        Document paid = DocumentManager.sharedManager().documentWithUuid(PAID);
        PPPurchasesManager purchases = PPPurchasesManager.sharedManager();

        // a wrong password shows the server's refusal, a known one signs in and unlocks the paid issue
        server.addPurchase("reader", "secret");
        ((AppDelegate) Application.delegate()).showAccount();
        AccountViewController account = started(AccountViewController.class);
        // Position 0 of the account list opens the sign-in form that signIn fills in.
        account.onItemClick(null, null, 0, 0);    // Existing Subscriptions
        signIn(account, "reader", "wrong");
        waitAdvancingUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The fixed prefix comes from AuthHelper; the part after the colon is the text the server
        // returned (compare authErrorCodesShowTheirMessages).
        assertEquals("There was a problem with the authorisation service: Unknown user name or password.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A refused sign-in must leave the subscriber state unchanged.
        assertFalse(purchases.isSubscriber());
        signIn(account, "reader", "secret");
        waitAdvancingUntil(() -> purchases.isSubscriber());
        // The server's user info reaches the purchases manager with the user name under the
        // analytics UserID key, held as a one-element list.
        assertEquals(Arrays.asList("reader"), purchases.userInfo().objectForKey("http://schema.pugpig.com/custom_analytics/UserID"));
        // Signed in, the button press goes ahead with the paid issue; the wait below polls its
        // state.
        buy().performClick();
        waitAdvancingUntil(() -> paid.state() == 5);

        // the feed now gives the issue free but keeps its story two protected: the signed-in reader
        // reads it; signed out, the paywall covers it and offers no Buy
        paid.setSourceURL(paid.sourceURL(), paid.sourceType(), false);
        // The issue is already downloaded, so this press opens the reader rather than buying.
        buy().performClick();
        View reader = started(DocumentViewController.class).getWindow().getDecorView();
        // The paged control is created after the activity starts, so the test polls the decor view
        // for it before using it.
        waitAdvancingUntil(() -> find(reader, v -> v instanceof PPPagedDocControl) != null);
        PPPagedDocControl pages = (PPPagedDocControl) find(reader, v -> v instanceof PPPagedDocControl);
        // Page index 1 is story two, the protected one.
        pages.setPageNumber(1);
        waitAdvancingUntil(() -> pages.isFullPageMode());
        View paywall = find(reader, v -> v instanceof PaywallView);
        // The paywall is in the view tree but hidden while the signed-in reader has access.
        assertEquals(View.GONE, paywall.getVisibility());
        purchases.pugpigAuthorisation().logout();
        waitAdvancingUntil(() -> paywall.getVisibility() == View.VISIBLE);
        // Logging out must reach the server; the request log records path and status together.
        assertTrue(server.requests().contains("/auth/sign_out 200"));
        // The issue is free now, so the paywall keeps its Buy button hidden even for a signed-out
        // reader.
        assertEquals(View.GONE, find(paywall, v -> v instanceof Button && ((Button) v).getText().toString().equals("Buy")).getVisibility());
    }

    @Test
    public void googlePlayPurchaseAndSubscriptionFromTheStartScreen() throws Exception {
        // Binds the billing intent aimed at com.android.vending to a GooglePlayBilling instance,
        // so the app's bind for that intent reaches the test's store.
        shadowOf((android.app.Application) context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(GooglePlayBilling.ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), new GooglePlayBilling(context));
        launch();
        PPPurchasesManager purchases = PPPurchasesManager.sharedManager();
        // Boolean.TRUE.equals copes with the null left by setUp until the store reports its
        // availability.
        waitAdvancingUntil(() -> Boolean.TRUE.equals(((GoogleAuthorisation) purchases.singleAuth.googleAuthorisation).storeIsAvailable()));

        // unpaid the purchase screen is cancelled and the issue stays Buy
        buy().performClick();
        // Nothing has been paid yet, so the store's screen answers with a nonzero response code,
        // which answerPurchaseScreen turns into RESULT_CANCELED.
        answerPurchaseScreen();
        waitAdvancingUntil(() -> "Buy".equals(buy().getText().toString()));
        // A cancelled purchase sends no receipt to the publisher.
        assertEquals(0, server.requestCount("/auth/google"));
        // after the test's own payment the receipt goes to the publisher, the credentials come back
        GooglePlayBilling.pay(PAID);
        buy().performClick();
        answerPurchaseScreen();
        waitAdvancingUntil(() -> "Read".equals(buy().getText().toString()));
        // Exactly one receipt check is sent for the successful purchase.
        assertEquals(1, server.requestCount("/auth/google"));

        // a subscription makes the user a subscriber
        GooglePlayBilling.pay("subscription.monthly");
        // The subscription product is paid before subscribe is called, so the purchase screen
        // answered next succeeds.
        purchases.subsAuth.subscribe("subscription.monthly");
        answerPurchaseScreen();
        waitAdvancingUntil(() -> purchases.isSubscriber());
        // An active subscription reports any product identifier as purchased, so the made-up
        // "any-issue" also counts.
        assertTrue(purchases.subsAuth.hasPurchasedProductIdentifier("any-issue"));
    }

    @Test
    public void amazonPurchaseFromTheStartScreenWhenAmazonInstalledTheApp() throws Exception {
        // Records Amazon's store package as this app's installer; the rest of this test relies on
        // that to buy through AmazonAppstore and no purchase screen is answered.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.amazon.venezia");
        launch();
        buy().performClick();
        // Without a payment the purchase ends with the button back on Buy, and no receipt reaches
        // /auth/amazon.
        waitAdvancingUntil(() -> "Buy".equals(buy().getText().toString()));
        assertEquals(0, server.requestCount("/auth/amazon"));
        AmazonAppstore.pay(PAID);
        buy().performClick();
        waitAdvancingUntil(() -> "Read".equals(buy().getText().toString()));
        // After paying, exactly one receipt check reaches the publisher.
        assertEquals(1, server.requestCount("/auth/amazon"));
    }

    @Test
    public void authErrorCodesShowTheirMessages() throws Exception {
        // An activity is set as Application.topActivity for the alerts and cleared at the end so
        // it does not reach later tests.
        Application.topActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Code -2 gets a fixed network message even without message text.
        AuthHelper.displayAuthError(new AuthError(-2));
        assertEquals("We were unable to connect to the network.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Code -1 puts the given text after the service prefix.
        AuthHelper.displayAuthError(new AuthError(-1, "No receipt.", null, false));
        assertEquals("There was a problem with the authorisation service: No receipt.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Clears the recorded dialogs so the null check below sees only alerts raised after this
        // point.
        ShadowAlertDialog.reset();
        AuthHelper.displayAuthError(new AuthError(-3, null, null, true));   // cancelled: no alert
        AuthHelper.displayAuthError(new AuthError(-7));                     // no message for sign-in failure
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Application.topActivity = null;
    }

    /**
     * Builds and shows the start screen, then polls until the paid issue's button exists, because
     * the issue list fills in after the feed loads.
     */
    private void launch() throws Exception {
        start = Robolectric.buildActivity(StartViewController.class).setup().get();
        waitAdvancingUntil(() -> buy() != null);
    }

    /** The start screen's button of the paid issue. */
    private Button buy() {
        return issueButton(start, "The Subscribers' Issue");
    }

    /**
     * Works by child position: the form is the first child of R.id.root, children 1 and 2 are the
     * user and password fields, and child 3 submits. Reordering the form's views breaks this
     * helper.
     */
    private static void signIn(AccountViewController account, String user, String password) {
        ViewGroup form = (ViewGroup) ((ViewGroup) account.findViewById(R.id.root)).getChildAt(0);
        ((TextView) form.getChildAt(1)).setText(user);
        ((TextView) form.getChildAt(2)).setText(password);
        form.getChildAt(3).performClick();
    }

    /** Waits for the purchase screen that the start screen launched and answers it as the store stand-in does. */
    private void answerPurchaseScreen() throws Exception {
        // Compares references, so it waits for a new request object even when the request looks
        // the same as the last one.
        waitAdvancingUntil(() -> shadowOf(start).getLastIntentSenderRequest() != screen);
        screen = shadowOf(start).getLastIntentSenderRequest();
        // The intent saved in the request's PendingIntent is handed to
        // GooglePlayBilling.purchaseScreen, which returns the result data the store screen would
        // give back.
        Intent data = GooglePlayBilling.purchaseScreen(shadowOf(((RoboIntentSender) screen.intentSender).getPendingIntent()).getSavedIntent());
        // RESPONSE_CODE 0, or a missing code through the default 0, maps to RESULT_OK; any other
        // code maps to RESULT_CANCELED.
        shadowOf(start).callOnActivityResult(screen.requestCode, data.getIntExtra("RESPONSE_CODE", 0) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }
}
