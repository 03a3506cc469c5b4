/*
 * Runs MainActivity's startup and lifecycle under Robolectric with a controlled clock. It checks
 * the launch view, the repeating keep-alive alarm, the unpacked web package and the first-run
 * welcome page. It also checks that the main view is kept or rebuilt on resume and how back
 * presses are handled. Virtual time is advanced with idleMainLooper, and AppStart.settle waits out
 * the background package task.
 */
package cn.telneno.wanerqun;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import cn.telneno.wanerqun.receiver.Alarmreceiver;
import cn.telneno.wanerqun.view.MainView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsLaunchViewThenOpensWelcomePage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View launch = activity.findViewById(R.id.launch_layout);
        assertNotNull(launch);
        assertEquals(View.VISIBLE, launch.getVisibility());

        // Setup must schedule a repeating elapsed-realtime wakeup every 60000 ms whose pending
        // intent targets Alarmreceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(60000, alarm.interval);
        assertEquals(Alarmreceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // By 3000 ms the launch view has been removed from the activity.
        ShadowLooper.idleMainLooper(3000, MILLISECONDS);
        assertNull(activity.findViewById(R.id.launch_layout));
        // Two more seconds start the package task, and settle then waits until the task reports it
        // has finished.
        ShadowLooper.idleMainLooper(2000, MILLISECONDS);
        AppStart.settle(() -> !MainActivity.getMainView().isPreparePackageTaskRun());

        File html = new File(activity.getFilesDir(), "www/app.html");
        assertTrue(html.isFile());
        // No "first" preference is set yet, so this run counts as the first and the page gets the
        // #welcome fragment.
        assertEquals("file://" + html.getAbsolutePath() + "#welcome", AppStart.loadedUrl());
        // Both preferences hold "1" once unpacking and layout selection have finished.
        assertEquals("1", activity.getSharedPreferences("pack_file", 0).getString("pack_over_flag", ""));
        assertEquals("1", activity.getSharedPreferences(HardwareHandler.D_NSUSERDEF_FILE, 0)
                .getString(HardwareHandler.D_NSUSERDEF_KEY_LAYOUT_TYPE, ""));
        WebView webView = AppStart.webView();
        assertEquals(View.LAYER_TYPE_SOFTWARE, webView.getLayerType());

        View launchImage = MainActivity.getMainView().getViewLayout().findViewById(R.id.launch_img);
        assertEquals(View.VISIBLE, launchImage.getVisibility());
        // Robolectric does not fire page callbacks, so the test calls onPageFinished itself; the
        // launch image must be gone within 1000 ms.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, AppStart.loadedUrl());
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertEquals(View.GONE, launchImage.getVisibility());
    }

    @Test
    public void laterRunsOpenThePageWithoutWelcome() {
        // commit writes synchronously, so FIRST is false before start and the URL has no fragment.
        RuntimeEnvironment.getApplication().getSharedPreferences("first", 0).edit().putBoolean("FIRST", false).commit();
        MainActivity activity = AppStart.start();
        assertEquals("file://" + activity.getFilesDir().getAbsolutePath() + "/www/app.html", AppStart.loadedUrl());
    }

    @Test
    public void comingBackKeepsTheMainViewWithinAnHourAndRebuildsItAfter() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(3000, MILLISECONDS);
        MainView first = MainActivity.getMainView();

        // A pause and resume soon after launch is within the hour, so the same MainView must come
        // back.
        controller.pause().resume();
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertSame(first, MainActivity.getMainView());

        Field lastLaunchDate = MainActivity.class.getDeclaredField("lastLaunchDate");
        lastLaunchDate.setAccessible(true);
        // Moves the last launch to 3600001 ms ago, just past one hour, so the next resume must
        // rebuild the view.
        lastLaunchDate.setLong(controller.get(), System.currentTimeMillis() - 60 * 60 * 1000 - 1);
        controller.pause().resume();
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        MainView rebuilt = MainActivity.getMainView();
        assertNotSame(first, rebuilt);
        assertEquals(View.VISIBLE, rebuilt.getViewLayout().findViewById(R.id.launch_img).getVisibility());
        // The old view has been detached from its parent.
        assertNull(first.getViewLayout().getParent());
    }

    @Test
    public void backPressTwiceExits() {
        MainActivity activity = AppStart.start();
        // The first press only shows the toast; the second finishes the activity.
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backPressIsIgnoredWhilePackageTaskRuns() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3000, MILLISECONDS);
        ShadowLooper.idleMainLooper(2000, MILLISECONDS);
        // At 5000 ms of virtual time the package task is still running.
        assertTrue(MainActivity.getMainView().isPreparePackageTaskRun());
        activity.onBackPressed();
        activity.onBackPressed();
        // Both presses are ignored: no toast and no finish.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());
        // Lets the task end so it does not run on into the next test.
        AppStart.settle(() -> !MainActivity.getMainView().isPreparePackageTaskRun());
    }
}
