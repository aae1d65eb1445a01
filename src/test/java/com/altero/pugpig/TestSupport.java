package com.altero.pugpig;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import publisher.PublisherServer;

/** What several tests do: wait on the main looper for the app's work, and reset its statics. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper's due tasks every 10 ms until the condition holds, for 10 s at most. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The same, moving the looper's clock on 100 ms a turn for delayed tasks, for 500 turns. */
    public static void waitAdvancingUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Signs "reader" in to the publisher stand-in, the shipped Config "Authorisation" moved to its port. */
    public static void signIn(PublisherServer server) throws Exception {
        for (Object o : PPConfig.sharedConfig().authProviders())
            ((Dictionary) o).map().replaceAll((k, v) -> v instanceof String ? ((String) v).replaceAll("127\\.0\\.0\\.1:\\d+", "127.0.0.1:" + server.port()) : v);
        setStatic(PPPurchasesManager.class, "sharedManager", null);
        server.addPurchase("reader", "secret");
        PPPurchasesManager.sharedManager().pugpigAuthorisation().signIn("reader", "secret", e -> {});
        waitUntil(() -> PPPurchasesManager.sharedManager().userInfo() != null);
    }

    public static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
