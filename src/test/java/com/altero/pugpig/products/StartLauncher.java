/*
 * Runs the start screen outside the test suite and reports what it shows. main starts a
 * PublisherServer on port 8765 and hands this class to JUnitCore. The custom Runner offers start()
 * as its only method, so Robolectric builds StartViewController in its sandbox at the 640×400 dp
 * screen the Config qualifiers give. start() pumps the main looper until DocumentManager has
 * documents, then prints the visible texts and saves a screenshot. main turns any failure into a
 * printed trace and exit code 1.
 */
package com.altero.pugpig.products;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpig.net.DocumentManager;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.SandboxTestRunner;

import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import publisher.PublisherServer;

/**
 * Starts the app (README "Start"; not part of the test run): the publisher stand-in on 127.0.0.1
 * at the port of Config.plist's feed, then StartViewController under Robolectric; once the feed
 * has loaded it prints the texts the screen shows and writes target/start.png.
 */
@org.junit.runner.RunWith(StartLauncher.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp")
public class StartLauncher {

    /** Runs start() as the one method, under Robolectric. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected List<FrameworkMethod> computeTestMethods() {
            // start carries no @Test annotation, so default discovery would find no methods; the
            // one method is looked up by name instead.
            return startMethod(getTestClass().getJavaClass());
        }

        @Override
        protected SandboxTestRunner.HelperTestRunner getHelperTestRunner(Class<?> bootstrappedClass) throws InitializationError {
            // The helper runner that executes inside the sandbox validates its own method list,
            // and without the same override it would report no runnable methods; there
            // getJavaClass() is the class as loaded in the sandbox.
            return new HelperTestRunner(bootstrappedClass) {
                @Override
                protected List<FrameworkMethod> computeTestMethods() {
                    return startMethod(getTestClass().getJavaClass());
                }
            };
        }

        /**
         * getMethod sees only public methods, so start must stay public; if it is missing, the
         * lookup fails as an IllegalStateException.
         */
        static List<FrameworkMethod> startMethod(Class<?> launcher) {
            try {
                return Collections.singletonList(new FrameworkMethod(launcher.getMethod("start")));
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void main(String[] args) {
        PublisherServer server = PublisherServer.start(8765);
        Result result;
        try {
            // The server is stopped in finally, so it stops even if the run throws.
            result = JUnitCore.runClasses(StartLauncher.class);
        } finally {
            server.stop();
        }
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        // The exit code is 0 only when start() passed; System.exit also ends any threads still
        // running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public void start() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible.
        StartViewController start = Robolectric.buildActivity(StartViewController.class).setup().get();
        // the main looper runs until the feed has loaded and the covers are in
        for (int i = 0; i < 500 && DocumentManager.sharedManager().documents().isEmpty(); i++)
            run(10);
        // After the wait above, which lasts at most 500 rounds of 10 ms (about 5 s), a fixed 300
        // further rounds (about 3 s) always run. They run whether or not documents appeared, and
        // nothing here fails if the feed never loads.
        for (int i = 0; i < 300; i++)
            run(10);

        System.out.println("Start screen:");
        print(start.getWindow().getDecorView());

        View root = start.getWindow().getDecorView();
        // The NATIVE graphics mode set on the class makes draw() render real pixels into this
        // bitmap at the decor view's laid-out size.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist; PNG is lossless, so the quality of 100 is ignored.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    /**
     * The real sleep lets work on other threads move on; idle() then runs every task already
     * queued on the main looper, including any that work posted.
     */
    private static void run(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts in view order; a button's text in brackets. */
    private static void print(View view) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so children of a hidden
        // or gone parent are never printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Button is a TextView, so buttons pass this check and get their brackets below; views
        // with empty text are skipped.
        if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
            String text = ((TextView)view).getText().toString();
            System.out.println(view instanceof Button ? "  [" + text + "]" : "  " + text);
        }
        // Children are visited in index order after their parent, which gives the output its
        // depth-first order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                print(((ViewGroup)view).getChildAt(i));
    }
}
