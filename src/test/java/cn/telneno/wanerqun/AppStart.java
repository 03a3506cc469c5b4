package cn.telneno.wanerqun;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Starts MainActivity as Android does and lets its launch run, for Launch and the tests. */
public final class AppStart {

    private AppStart() {
    }

    /** Launch view (3 s), then the package (2 s) and its background task. */
    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3000, MILLISECONDS);
        ShadowLooper.idleMainLooper(2000, MILLISECONDS);
        // The package task runs in the background, so idling alone does not finish it; poll until
        // it stops.
        settle(() -> !MainActivity.getMainView().isPreparePackageTaskRun());
        return activity;
    }

    /** Idles the main looper until done holds, a few seconds at most. */
    public static void settle(BooleanSupplier done) {
        // 500 rounds of 10 ms cap the wait near 5 s; it returns quietly if done never holds, so
        // callers must assert.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs whatever the finished work posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    public static WebView webView() {
        return (WebView) MainActivity.getMainView().getViewLayout().findViewById(R.id.webview);
    }

    public static String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }
}
