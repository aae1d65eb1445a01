package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import com.altero.pugpig.util.Dispatch;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The web view that shows one page of a document; the pager creates one per page and the pane
 * managers lay it out.
 */
public class WebView extends android.webkit.WebView {
    private final ScriptValue scriptValue = new ScriptValue();

    public WebView(Context context) {
        super(context);
        // The main-thread script calls back under this name, so it must match the JavaScript built
        // in stringByEvaluatingJavaScriptFromString.
        addJavascriptInterface(scriptValue, "pugpigScriptValue");
    }

    /**
     * Runs js in the page and returns its value as a string: a JS string as it is, null for null
     * or undefined, anything else as JSON. evaluateJavascript delivers the value on the main
     * thread, so there the page hands it to scriptValue instead, which Android calls on the web
     * view's bridge thread, and this waits up to 0.5 seconds for it (null when none comes); from
     * any other thread this waits up to 5 seconds for evaluateJavascript's value.
     */
    public String stringByEvaluatingJavaScriptFromString(final String js) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Each call gets a fresh id, so put drops a value from an earlier script that timed
            // out.
            int id = scriptValue.expect();
            // JSONObject.quote turns js into a string literal for eval. JSON.stringify of
            // undefined gives undefined, which "|| 'null'" turns into 'null'. A thrown error also
            // sends 'null'.
            evaluateJavascript("try { pugpigScriptValue.put(" + id + ", JSON.stringify(eval(" + JSONObject.quote(js)
                    + ")) || 'null'); } catch (e) { pugpigScriptValue.put(" + id + ", 'null'); }", null);
            return valueOf(scriptValue.take(500));
        }
        final CountDownLatch done = new CountDownLatch(1);
        // An array lets the callback hand the value back. It stays null if the wait times out.
        final String[] result = new String[1];
        Dispatch.mainQueue().post(new Runnable() {
            public void run() {
                evaluateJavascript(js, new ValueCallback<String>() {
                    public void onReceiveValue(String value) {
                        result[0] = value;
                        done.countDown();
                    }
                });
            }
        });
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. The result is null unless the value has
            // already arrived.
            Thread.currentThread().interrupt();
        }
        return valueOf(result[0]);
    }

    // The script's value, given as JSON, as stringByEvaluatingJavaScriptFromString returns it.
    private static String valueOf(String json) {
        if (json == null)
            return null;
        try {
            Object value = new JSONTokener(json).nextValue();
            // A JSON string gives its content: "\"abc\"" becomes abc. A number or object prints as
            // JSON.
            return value == JSONObject.NULL ? null : value.toString();
        } catch (JSONException e) {
            // Text that is not valid JSON is returned unchanged.
            return json;
        }
    }

    /**
     * The value, as JSON, of the latest script run from the main thread; the page puts it under
     * the script's id, so a late value of an earlier script is not taken for it.
     */
    private static class ScriptValue {
        private int id;
        private String json;

        synchronized int expect() {
            json = null;
            // Clearing json first keeps take from returning the previous script's value.
            return ++id;
        }

        @JavascriptInterface
        public synchronized void put(int forId, String value) {
            // A value for any other id is a late answer and is dropped.
            if (forId == id) {
                json = value;
                notifyAll();
            }
        }

        synchronized String take(long ms) {
            // The deadline is in nanoseconds: 500 ms is 500,000,000 ns.
            long end = System.nanoTime() + ms * 1000000;
            try {
                // wait can wake early, so the remaining time is recomputed on each pass. The left
                // > 0 test stops wait(0), which would block with no limit.
                for (long left = ms; json == null && left > 0; left = (end - System.nanoTime()) / 1000000)
                    wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return json;
        }
    }

    /**
     * The view as it is drawn now, scrolled position included; null before it has a size.
     */
    public Bitmap getImageFromView() {
        if (getWidth() <= 0 || getHeight() <= 0)
            return null;
        Bitmap image = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        // Shifts the drawing so the visible part, not the top of the content, lands in the bitmap.
        canvas.translate(-getScrollX(), -getScrollY());
        draw(canvas);
        return image;
    }
}
