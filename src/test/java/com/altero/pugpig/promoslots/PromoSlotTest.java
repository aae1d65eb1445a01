/*
 * Checks that a promo slot whose first image fetch gets a 503 fetches again and finishes. A JDK
 * HttpServer on a free loopback port answers the first request with 503 and no body, and later
 * requests with 200 and a three-byte body. It counts requests in an AtomicInteger because the
 * handler runs on the server's own thread. The test then steps the main looper in one-second jumps
 * until the slot's spinner is gone.
 */
package com.altero.pugpig.promoslots;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Size;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PromoSlotTest {

    @Test
    public void failedFetchIsRetried() throws Exception {
        Application.initialise(RuntimeEnvironment.getApplication());
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/promo.png", ex -> {
            byte[] body = "png".getBytes();
            boolean first = requests.incrementAndGet() == 1;
            // A length of -1 means no body is sent; for 200, the exact length is declared before
            // writing.
            ex.sendResponseHeaders(first ? 503 : 200, first ? -1 : body.length);
            if (!first) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            PromoSlot slot = new PromoSlot(RuntimeEnvironment.getApplication());
            slot.setImageUrls(new ArrayList<>(Arrays.asList(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/promo.png"))));
            slot.setImageDimensions(new ArrayList<>(Arrays.asList(new Size(300, 100))));
            // layoutSubviews starts the fetch of the single URL with its 300×100 size.
            slot.layoutSubviews();
            View spinner = slot.getChildAt(1);
            // a failed answer is retried 20 s later; the retry fetches the image and hides the spinner
            for (int i = 0; i < 500 && spinner.getVisibility() != View.GONE; i++) {
                // Each round sleeps 10 ms of real time for the HTTP thread and advances the looper
                // clock 1 s, so the 20 s delay passes after about 20 rounds; the 500-round limit
                // bounds the wait.
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            assertEquals(View.GONE, spinner.getVisibility());
            // Exactly two requests: the failed one and the retry.
            assertEquals(2, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
