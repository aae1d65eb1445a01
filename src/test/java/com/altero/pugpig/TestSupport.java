package com.altero.pugpig;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import publisher.PublisherServer;

/**
 * What several tests do: wait on the main looper for the app's work, reset its statics, sign in, open
 * the screens it starts and find their views and the start screen's issue buttons.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper's due tasks every 10 ms until the condition holds, for 10 s at most. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each turn, so one already true returns with no looper
        // turn.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs only tasks due now; delayed tasks need waitAdvancingUntil.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the last turn, so a condition met on the final one passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The same, moving the looper's clock on 100 ms a turn for delayed tasks, for 500 turns. */
    public static void waitAdvancingUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // 500 turns move the looper's clock 50 s in all, while real time is about 5 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Signs "reader" in to the publisher stand-in, the shipped Config "Authorisation" moved to its port. */
    public static void signIn(PublisherServer server) throws Exception {
        // Each auth provider's string settings get the server's current port, so sign-in reaches
        // this test's server.
        for (Object o : PPConfig.sharedConfig().authProviders())
            ((Dictionary) o).map().replaceAll((k, v) -> v instanceof String ? ((String) v).replaceAll("127\\.0\\.0\\.1:\\d+", "127.0.0.1:" + server.port()) : v);
        // Cleared so the manager used is not the one an earlier test left.
        setStatic(PPPurchasesManager.class, "sharedManager", null);
        server.addPurchase("reader", "secret");
        PPPurchasesManager.sharedManager().pugpigAuthorisation().signIn("reader", "secret", e -> {});
        // Sign-in errors are ignored; a failure shows only as the wait timing out.
        waitUntil(() -> PPPurchasesManager.sharedManager().userInfo() != null);
    }

    public static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        // Needed to write private fields.
        field.setAccessible(true);
        // A null receiver, as the field is static.
        field.set(null, value);
    }

    /**
     * Points the app's statics, which keep the first test's application, at this test's, with no
     * screen on top, and lets the app launch afresh: its delegate's didFinishLaunching gives the new
     * DocumentManager its download delegate.
     */
    public static void launchAppAfresh() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Application.initialise(context);
        // Set after initialise, so these point at this test's context whatever initialise kept.
        setStatic(Application.class, "context", new WeakReference<Context>(context));
        setStatic(Application.class, "filesDir", context.getFilesDir());
        setStatic(Application.class, "preferences", context.getSharedPreferences("app", 0));
        setStatic(Application.class, "topViewController", null);
        setStatic(Class.forName("com.altero.pugpig.app.ViewControllerHelper"), "foregroundActivity", null);
        setStatic(Class.forName("com.altero.pugpig.app.ViewControllerHelper"), "finishedLaunching", false);
        setStatic(DocumentManager.class, "sharedInstance", null);
        setStatic(Library.class, "sharedInstance", null);
    }

    /** The activity of the next started intent of the class, set up; others (the slideshow) are skipped. */
    public static <T extends Activity> T started(Class<T> c) {
        return startedController(c).get();
    }

    /** The same as its controller, which can also stop and destroy it. */
    public static <T extends Activity> ActivityController<T> startedController(Class<T> c) {
        Intent intent;
        // Skipped intents are used up; with no started intent of the class left, this throws
        // NullPointerException.
        do intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(c.getName()));
        ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
        // Lets tasks posted during setup run, those delayed up to 1.5 s included, before the
        // activity is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return controller;
    }

    /** The state button of the issue on the start screen, in its item of cover, progress, name and button; null if not shown. */
    public static Button issueButton(Activity start, String issue) {
        // Matched by shape: a group of exactly four children whose third is a text view showing
        // exactly the issue's name.
        View item = find(start.getWindow().getDecorView(), v -> v instanceof ViewGroup && ((ViewGroup) v).getChildCount() == 4
                && ((ViewGroup) v).getChildAt(2) instanceof TextView && ((TextView) ((ViewGroup) v).getChildAt(2)).getText().toString().equals(issue));
        // A view at the fourth place that is no Button throws ClassCastException.
        return item == null ? null : (Button) ((ViewGroup) item).getChildAt(3);
    }

    /** The first view in the tree that passes the test, depth first; null if none does. */
    public static View find(View view, Predicate<View> test) {
        if (test.test(view))
            return view;
        // A parent is tested before its children, and children in order, so the first match depth
        // first is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
            View found = find(((ViewGroup)view).getChildAt(i), test);
            if (found != null)
                return found;
        }
        return null;
    }
}
