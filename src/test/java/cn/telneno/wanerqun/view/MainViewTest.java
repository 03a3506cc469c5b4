/*
 * Drives the page-to-native bridge of the main web view through its WebViewClient and
 * WebChromeClient, the same way page script would. Commands go in as "native-call:#iOS#" URLs,
 * with the command name and its "@"-separated parameters split by "#iOS#", and each test reads the
 * effect back from shared preferences, started activities, shadow alarms or dialogs. Setup starts
 * a fresh activity before every test, so no state carries over between tests.
 */
package cn.telneno.wanerqun.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.telneno.wanerqun.AppStart;
import cn.telneno.wanerqun.HardwareHandler;
import cn.telneno.wanerqun.MainActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The page bridge: commands (J4), images (J5), alerts (J6) and the file chooser (J7). */
@RunWith(RobolectricTestRunner.class)
public class MainViewTest {

    /**
     * Action prefix of the alarm intents the notification commands schedule; the rest of the
     * action is the key "<id>-<day of week>-<time index>".
     */
    private static final String NOTIFICATION = "cn.telneno.wanerqun.receiver.Alarmreceiver.notification_";

    private MainActivity activity;
    private WebView webView;
    /**
     * Taken from the web view's shadow, so calls reach the client the activity installed.
     */
    private WebViewClient client;

    @Before
    public void start() {
        activity = AppStart.start();
        webView = AppStart.webView();
        client = shadowOf(webView).getWebViewClient();
    }

    private void send(String command) {
        // The client must claim every bridge URL, even a malformed one, so the page never tries to
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "native-call:#iOS#" + command));
    }

    private String layoutType() {
        // Returns "" when the command never stored a layout type.
        return activity.getSharedPreferences(HardwareHandler.D_NSUSERDEF_FILE, 0).getString(HardwareHandler.D_NSUSERDEF_KEY_LAYOUT_TYPE, "");
    }

    private List<ShadowAlarmManager.ScheduledAlarm> notificationAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Keeps only notification alarms and drops any other alarms the app may have
            // scheduled.
            if (shadowOf(alarm.operation).getSavedIntent().getAction().startsWith(NOTIFICATION)) {
                alarms.add(alarm);
            }
        }
        return alarms;
    }

    @Test
    public void hardwarePhoneAndSyncCommands() {
        // Parameter 2 turns layering off and stores "0"; parameter 1 selects software layering and
        // stores "1".
        send("hardware#iOS#2");
        assertEquals(View.LAYER_TYPE_NONE, webView.getLayerType());
        assertEquals("0", layoutType());
        send("hardware#iOS#1");
        assertEquals(View.LAYER_TYPE_SOFTWARE, webView.getLayerType());
        assertEquals("1", layoutType());

        // The parameter is "<action>@<number>", so "call@10086" opens the dialer with tel:10086.
        send("phone#iOS#call@10086");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());

        send("sync#iOS#u1@t1@pw");
        SharedPreferences user = activity.getSharedPreferences(MainActivity.SHARE_PREFERENCES_USERINFO, 0);
        assertEquals("u1 t1 pw", user.getString("uid", "") + " " + user.getString("token", "") + " " + user.getString("impassword", ""));
        // The password is the optional third parameter, so a sync with only uid and token is still
        // accepted.
        send("sync#iOS#u2@t2");
        assertEquals("u2 t2", user.getString("uid", "") + " " + user.getString("token", ""));
    }

    @Test
    public void addNotificationSetsWeeklyAlarmsPerWeekdayAndTimeAndDeleteCancelsThem() {
        // 128 Sunday + 2 Monday, two times, " " ends the list
        send("addNotification#iOS#n1@hello@130@09:30:00@21:00:00@%20@%20");
        List<ShadowAlarmManager.ScheduledAlarm> alarms = notificationAlarms();
        // Two weekdays times two times gives four alarms; there is one per weekday and time slot,
        // not one per command.
        assertEquals(4, alarms.size());
        List<String> seen = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(7L * 24 * 60 * 60 * 1000, alarm.interval);
            assertEquals("hello", intent.getStringExtra("message"));
            // Each first trigger falls within the coming week, so every alarm fires at its next
            // matching weekday and time.
            assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + alarm.interval);
            Calendar at = Calendar.getInstance();
            // For example, a trigger at 09:29:59.500 reads as 09:30:00.499, so hour and minute
            // still read 9 and 30.
            at.setTimeInMillis(alarm.triggerAtTime + 999); // whole seconds from now: within a second of the time
            String key = intent.getAction().substring(NOTIFICATION.length());
            // The time index is the position in the time list, so 09:30 is 1 and 21:00 is 2;
            // Sunday and Monday map to Calendar's 1 and 2.
            assertEquals(key, "n1-" + at.get(Calendar.DAY_OF_WEEK) + "-" + (at.get(Calendar.HOUR_OF_DAY) == 9 ? 1 : 2));
            assertEquals(at.get(Calendar.HOUR_OF_DAY) == 9 ? 30 : 0, at.get(Calendar.MINUTE));
            seen.add(key);
        }
        assertTrue(seen.containsAll(List.of("n1-1-1", "n1-1-2", "n1-2-1", "n1-2-2")));

        // Deleting takes the same id and message and removes every alarm with that id.
        send("deleteNotification#iOS#n1@hello");
        assertEquals(0, notificationAlarms().size());

        // 1: every day
        send("addNotification#iOS#n2@hi@1@08:00:00@%20@%20@%20@%20");
        // Seven alarms, one per weekday for the single time.
        assertEquals(7, notificationAlarms().size());
    }

    @Test
    public void aWrongNumberOfParametersDoesNothing() {
        send("hardware");
        send("hardware#iOS#");
        send("hardware#iOS#2@1");
        // Each malformed command above is ignored, so the layer type stays at the software setting
        // setup leaves.
        assertEquals(View.LAYER_TYPE_SOFTWARE, webView.getLayerType());
        send("phone#iOS#10086");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A time list without its closing " " counts as a wrong parameter count, so no alarm is
        // set.
        send("addNotification#iOS#n1@hello@2@09:00:00");
        send("deleteNotification#iOS#n1");
        assertEquals(0, notificationAlarms().size());
        send("sync#iOS#u1");
        assertEquals("", activity.getSharedPreferences(MainActivity.SHARE_PREFERENCES_USERINFO, 0).getString("uid", ""));
    }

    @Test
    public void pageImagesComeFromTheAssetsAndMissingOnesFallThrough() throws Exception {
        // Page URLs point into the files directory, but image bytes are served from the assets
        // tree at the same relative path.
        String www = "file://" + activity.getFilesDir().getAbsolutePath() + "/www";
        WebResourceResponse image = client.shouldInterceptRequest(webView, www + "/app/css/img/welcome/welcome.png");
        try (InputStream asset = activity.getAssets().open("www/app/css/img/welcome/welcome.png")) {
            assertArrayEquals(asset.readAllBytes(), image.getData().readAllBytes());
        }
        // A null response lets the web view load the request itself: here for an image missing
        // from the assets and for any non-image file.
        assertNull(client.shouldInterceptRequest(webView, www + "/common/css/img/missing.png"));
        assertNull(client.shouldInterceptRequest(webView, www + "/app.html"));
    }

    @Test
    public void pageAlertShowsTheMessageAndOkConfirms() {
        List<Boolean> results = new ArrayList<>();
        // The lambda receives the finished JsResult, so results logs each confirm or cancel.
        JsResult result = new JsResult(r -> results.add(r.getResult()));
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "file:///app.html", "hello", result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("玩儿群", shadowOf(dialog).getTitle().toString());
        assertEquals("hello", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's handling is posted to the main looper, so it only runs once the looper is
        // idled.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(true), results);
    }

    @Test
    public void fileChooserHandsThePickedUriOrNullOnce() {
        MainView.MyWebChromeClient chrome = (MainView.MyWebChromeClient) shadowOf(webView).getWebChromeClient();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        List<Uri> values = new ArrayList<>();
        chrome.openFileChooser(values::add, "image/*", "");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.FILECHOOSER_RESULTCODE, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals("image/*", ((Intent) started.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));

        chrome.openFileChooser(values::add, "image/*", "");
        started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // The first pick yields the URI and the cancelled second pick yields null, one value per
        // chooser, so each chooser answers its own callback exactly once.
        assertEquals(java.util.Arrays.asList(picked, null), values);
    }
}
