/*
 * Calls Alarmreceiver.onReceive directly and checks its effects. A keep-alive intent starts
 * PushService unless ActivityManager already lists it as running. An action with a notification
 * suffix posts a notification built from the message extra. The notification's title, text,
 * ticker, default sound and auto-cancel flag are checked.
 */
package cn.telneno.wanerqun.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cn.telneno.wanerqun.service.PushService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The alarms (J9) and the push service they keep alive (J10). */
@RunWith(RobolectricTestRunner.class)
public class AlarmreceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The keep-alive action is the receiver's own class name; notification actions extend it with
     * a suffix.
     */
    private static final String KEEP_ALIVE = "cn.telneno.wanerqun.receiver.Alarmreceiver";

    @Test
    public void keepAliveStartsPushService() {
        new Alarmreceiver().onReceive(app, new Intent(KEEP_ALIVE));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        // Runs the started service through create, one start command (flags 0, startId 1) and
        // destroy, so its lifecycle must complete without throwing.
        Robolectric.buildService(PushService.class, started).create().startCommand(0, 1).destroy();
    }

    @Test
    public void keepAliveLeavesARunningPushServiceAlone() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PushService.class);
        // Lists PushService as running so the receiver sees it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        new Alarmreceiver().onReceive(app, new Intent(KEEP_ALIVE));
        // Null means the receiver started no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void notificationAlarmPostsTheMessage() {
        // The message extra becomes the notification's text and ticker.
        Intent intent = new Intent(KEEP_ALIVE + ".notification_n1-2-1").putExtra("message", "hello");
        new Alarmreceiver().onReceive(app, intent);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("玩儿群", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("hello", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("hello", notification.tickerText);
        // Both checks test single bits, so other defaults or flags may also be set.
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }
}
