/*
 * Walks through the settings menu and the account screen it opens, signing in with a wrong and
 * then a right password and then signing out, against a PublisherServer. Before the screens are
 * built, the auth provider URLs in the config are rewritten to the server's port and the server is
 * given one account. views() flattens a screen's view tree in pre-order without entering list
 * views, and texts() turns that list into the strings a user sees. The fixed indexes used
 * throughout are positions in that flattened list.
 */
package com.altero.pugpig.products.settings;

import static com.altero.pugpig.TestSupport.setStatic;
import static com.altero.pugpig.TestSupport.waitAdvancingUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.*;

import publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsViewControllerTest {
    private PublisherServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void settingsOpenTheAccountWhichSignsInAndOut() throws Exception {
        Application.initialise(RuntimeEnvironment.getApplication());
        // Clearing the static sharedManager makes the next use build a fresh purchases manager
        // instead of reusing one left from earlier.
        setStatic(PPPurchasesManager.class, "sharedManager", null);
        server = PublisherServer.start(0);
        for (Object o : PPConfig.sharedConfig().authProviders())
            ((Dictionary) o).map().replaceAll((k, v) -> v instanceof String ? ((String) v).replaceAll("127\\.0\\.0\\.1:\\d+", "127.0.0.1:" + server.port()) : v);
        server.addPurchase("reader", "secret");

        SettingsViewController settings = Robolectric.buildActivity(SettingsViewController.class).setup().get();
        assertEquals(Arrays.asList("General", "Account"), texts(settings));
        ((ListView) views(settings.view()).get(2)).performItemClick(null, 0, 0);
        // Item 0 of the menu list opens the General page in the same activity.
        assertTrue(texts(settings).contains("Version 1.4.2"));
        // Opening the page logs a screen entry whose message starts with the page path and a
        // newline.
        assertTrue(ShadowLog.getLogsForTag("Pugpig").stream().anyMatch(log -> log.msg.startsWith("SCREEN: /Settings/General\n")));
        // Back returns to the top menu within the same activity, as the repeated assertion shows.
        settings.onBackPressed();
        assertEquals(Arrays.asList("General", "Account"), texts(settings));
        ((ListView) views(settings.view()).get(2)).performItemClick(null, 1, 1);
        // Item 1 starts a new activity instead; Robolectric only records the intent, which is then
        // used to build the account screen.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AccountViewController.class.getName(), next.getComponent().getClassName());
        AccountViewController account = Robolectric.buildActivity(AccountViewController.class, next).setup().get();
        assertEquals("Existing Subscriptions", texts(account).get(0));
        ((ListView) views(account.view()).get(2)).performItemClick(null, 0, 0);
        signIn(account, "reader", "wrong");
        // This waits only for the request to be counted, not for its answer to be handled; idleFor
        // then moves the looper clock 100 ms so the rejection is processed.
        waitAdvancingUntil(() -> server.requestCount("/auth/sign_in") == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Sign in to Sample Publisher", texts(account).get(0));
        signIn(account, "reader", "secret");
        waitAdvancingUntil(() -> texts(account).contains("Signed in to Sample Publisher"));
        // Index 4 of the signed-in screen's flattened views is the Sign Out button.
        views(account.view()).get(4).performClick();    // Sign Out
        // Signing out updates the screen at once; the server's 200 for the sign-out request is
        // awaited only afterwards.
        assertEquals("Sign in to Sample Publisher", texts(account).get(0));
        waitAdvancingUntil(() -> server.requests().contains("/auth/sign_out 200"));
    }

    private static void signIn(AccountViewController account, String user, String password) {
        // The indexes depend on the form's flattened order, so adding a view before them shifts
        // every one.
        List<View> fields = views(account.view());    // content, root, form, status, user, password, Sign In
        ((TextView) fields.get(4)).setText(user);
        ((TextView) fields.get(5)).setText(password);
        fields.get(6).performClick();
    }

    private static List<String> texts(MenuViewController screen) {
        List<String> texts = new ArrayList<>();
        for (View view : views(screen.view())) {
            if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
            // The loop condition includes the ListView check, so other views add nothing here;
            // each adapter item must be a String or the cast throws.
            for (int i = 0; view instanceof ListView && i < ((ListView) view).getCount(); i++)
                texts.add((String) ((ListView) view).getItemAtPosition(i));
        }
        return texts;
    }

    private static List<View> views(View view) {
        List<View> found = new ArrayList<>(List.of(view));
        // A ListView's rows are not walked, because texts() reads its adapter items instead.
        for (int i = 0; view instanceof ViewGroup && !(view instanceof ListView) && i < ((ViewGroup) view).getChildCount(); i++)
            found.addAll(views(((ViewGroup) view).getChildAt(i)));
        return found;
    }
}
