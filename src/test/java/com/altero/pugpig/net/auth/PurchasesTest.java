package com.altero.pugpig.net.auth;

import static com.altero.pugpig.TestSupport.waitAdvancingUntil;
import static com.altero.pugpig.TestSupport.setStatic;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import publisher.PublisherServer;
import store.GooglePlayBilling;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    static final String PAID = "5d783777-8b24-456f-844f-315dec830761";
    private PublisherServer server;
    private RoboIntentSender screen;        // the store's purchase screen, launched through the top view controller
    private ViewController.IntentCompletionHandler screenResult;
    private AuthError signInError;
    private boolean answered;

    @After
    public void tearDown() throws Exception {
        setStatic(Application.class, "topViewController", null);
        if (server != null) server.stop();
    }

    @Test
    public void signInThenGooglePurchaseAndSubscriptionUnlockThePaidIssue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        setStatic(Application.class, "context", new WeakReference<Context>(context));
        setStatic(Application.class, "filesDir", context.getFilesDir());
        setStatic(Application.class, "assets", context.getAssets());
        setStatic(Application.class, "topViewController", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ViewController.class}, (proxy, method, args) -> {
                    screen = (RoboIntentSender) args[0];
                    screenResult = (ViewController.IntentCompletionHandler) args[1];
                    return true;
                }));
        setStatic(DocumentManager.class, "sharedInstance", null);
        setStatic(Library.class, "sharedInstance", null);
        setStatic(PPPurchasesManager.class, "sharedManager", null);
        setStatic(GoogleAuthorisation.class, "mHelper", null);
        setStatic(GoogleAuthorisation.class, "storeIsAvailableFlag", null);
        setStatic(KGMultipleStoreAuthorisation.class, "storeToBuyFrom", 0);
        AtomFeedDocumentType.register();
        server = PublisherServer.start(0);
        shadowOf((android.app.Application) context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(GooglePlayBilling.ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), new GooglePlayBilling(context));
        // the shipped Config.plist "Authorisation", moved to this server's port
        for (Object o : PPConfig.sharedConfig().authProviders())
            ((Dictionary) o).map().replaceAll((k, v) -> v instanceof String ? ((String) v).replaceAll("127\\.0\\.0\\.1:\\d+", "127.0.0.1:" + server.port()) : v);

        DocumentManager documents = DocumentManager.sharedManager();
        documents.loadEndpoint(server.feedURL());
        waitAdvancingUntil(() -> documents.documentWithUuid(PAID) != null);
        Document paid = documents.documentWithUuid(PAID);
        PPPurchasesManager purchases = PPPurchasesManager.sharedManager();

        // sign in to the publisher's account: a wrong password is refused, a known one unlocks
        PPPugpigAuthorisation account = purchases.pugpigAuthorisation();
        server.addPurchase("reader", "secret");
        account.signIn("reader", "wrong", e -> { signInError = e; answered = true; });
        waitAdvancingUntil(() -> answered);
        assertEquals(-7, signInError.code());
        assertEquals("Unknown user name or password.", signInError.customMessage());
        assertFalse(purchases.isSubscriber());
        answered = false;
        account.signIn("reader", "secret", e -> { signInError = e; answered = true; });
        waitAdvancingUntil(() -> answered);
        assertNull(signInError);
        assertTrue(purchases.isSubscriber());
        assertEquals(Arrays.asList("reader"), purchases.userInfo().objectForKey("http://schema.pugpig.com/custom_analytics/UserID"));
        paid.authoriseAndDownload();
        waitAdvancingUntil(() -> paid.state() == 5);
        account.logout();
        waitAdvancingUntil(() -> server.requests().contains("/auth/sign_out 200"));
        assertFalse(purchases.isSubscriber());
        paid.unAuthorise();
        paid.clearContent();
        waitAdvancingUntil(() -> paid.state() == 0);

        // Google Play: unpaid the purchase screen is cancelled and no credentials come
        waitAdvancingUntil(() -> Boolean.TRUE.equals(((GoogleAuthorisation) purchases.singleAuth.googleAuthorisation).storeIsAvailable()));
        paid.authoriseAndDownload();
        answerPurchaseScreen();
        assertFalse(paid.hasAuthorisation());
        assertEquals(0, server.requestCount("/auth/google"));
        // after the test's own payment the receipt goes to the publisher, the credentials come back
        GooglePlayBilling.pay(PAID);
        paid.authoriseAndDownload();
        answerPurchaseScreen();
        waitAdvancingUntil(() -> paid.state() == 5);
        assertEquals(1, server.requestCount("/auth/google"));

        // a subscription makes the user a subscriber
        GooglePlayBilling.pay("subscription.monthly");
        purchases.subsAuth.subscribe("subscription.monthly");
        answerPurchaseScreen();
        waitAdvancingUntil(() -> purchases.isSubscriber());
        assertTrue(purchases.subsAuth.hasPurchasedProductIdentifier("any-issue"));
    }

    @Test
    public void authErrorCodesShowTheirMessages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        setStatic(Application.class, "context", new WeakReference<Context>(context));
        Application.topActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AuthHelper.displayAuthError(new AuthError(-2));
        assertEquals("We were unable to connect to the network.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        AuthHelper.displayAuthError(new AuthError(-1, "No receipt.", null, false));
        assertEquals("There was a problem with the authorisation service: No receipt.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.reset();
        AuthHelper.displayAuthError(new AuthError(-3, null, null, true));   // cancelled: no alert
        AuthHelper.displayAuthError(new AuthError(-7));                     // no message for sign-in failure
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Application.topActivity = null;
    }

    /** Waits for the purchase screen and answers it as the store stand-in does. */
    private void answerPurchaseScreen() throws Exception {
        waitAdvancingUntil(() -> screen != null);
        Intent data = GooglePlayBilling.purchaseScreen(shadowOf(screen.getPendingIntent()).getSavedIntent());
        screen = null;
        screenResult.run(data.getIntExtra("RESPONSE_CODE", 0) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        idle();
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

}
