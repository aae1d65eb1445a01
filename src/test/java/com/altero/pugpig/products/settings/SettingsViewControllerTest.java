package com.altero.pugpig.products.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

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
        Context context = RuntimeEnvironment.getApplication();
        Application.initialise(context);
        Field manager = PPPurchasesManager.class.getDeclaredField("sharedManager");
        manager.setAccessible(true);
        manager.set(null, null);
        server = PublisherServer.start(0);
        for (Object o : PPConfig.sharedConfig().authProviders())
            ((Dictionary) o).map().replaceAll((k, v) -> v instanceof String ? ((String) v).replaceAll("127\\.0\\.0\\.1:\\d+", "127.0.0.1:" + server.port()) : v);
        server.addPurchase("reader", "secret");

        SettingsViewController settings = Robolectric.buildActivity(SettingsViewController.class).setup().get();
        assertEquals(Arrays.asList("General", "Account"), texts(settings));
        click(settings, 0);
        assertTrue(texts(settings).contains("Version 1.4.2"));
        settings.onBackPressed();
        assertEquals(Arrays.asList("General", "Account"), texts(settings));
        click(settings, 1);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AccountViewController.class.getName(), next.getComponent().getClassName());

        AccountViewController account = Robolectric.buildActivity(AccountViewController.class, next).setup().get();
        assertEquals("Existing Subscriptions", texts(account).get(0));
        click(account, 0);
        signIn(account, "reader", "wrong");
        waitUntil(() -> server.requestCount("/auth/sign_in") == 1);
        idle();
        assertEquals("Sign in to Sample Publisher", texts(account).get(0));
        signIn(account, "reader", "secret");
        waitUntil(() -> texts(account).contains("Signed in to Sample Publisher"));
        assertTrue(PPPurchasesManager.sharedManager().isSubscriber());
        views(account.view(), TextView.class).get(1).performClick();    // Sign Out
        assertEquals("Sign in to Sample Publisher", texts(account).get(0));
        assertFalse(PPPurchasesManager.sharedManager().isSubscriber());
        waitUntil(() -> server.requests().contains("/auth/sign_out 200"));
    }

    private static void signIn(AccountViewController account, String user, String password) {
        List<TextView> fields = views(account.view(), TextView.class);    // status, user, password, Sign In
        fields.get(1).setText(user);
        fields.get(2).setText(password);
        fields.get(3).performClick();
    }

    private static void click(MenuViewController screen, int row) {
        views(screen.view(), ListView.class).get(0).performItemClick(null, row, row);
    }

    private static List<String> texts(MenuViewController screen) {
        List<String> texts = new ArrayList<>();
        for (ListView list : views(screen.view(), ListView.class))
            for (int i = 0; i < list.getCount(); i++) texts.add((String) list.getItemAtPosition(i));
        for (TextView view : views(screen.view(), TextView.class)) texts.add(view.getText().toString());
        return texts;
    }

    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        else if (view instanceof ViewGroup && !(view instanceof ListView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
