package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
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

    public WebView(Context context) {
        super(context);
    }

    /**
     * Runs js in the page and returns its value as a string: a JS string as it is, null for null
     * or undefined, anything else as JSON. The value is delivered on the main thread, so there
     * the script is only started and null is returned (waiting would block its own delivery);
     * from any other thread this waits up to 5 seconds for it.
     */
    public String stringByEvaluatingJavaScriptFromString(final String js) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(js, null);
            return null;
        }
        final CountDownLatch done = new CountDownLatch(1);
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
            Thread.currentThread().interrupt();
        }
        if (result[0] == null)
            return null;
        try {
            Object value = new JSONTokener(result[0]).nextValue();
            return value == JSONObject.NULL ? null : value.toString();
        } catch (JSONException e) {
            return result[0];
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
        canvas.translate(-getScrollX(), -getScrollY());
        draw(canvas);
        return image;
    }
}
