/*
 * Tests the server-call DAOs against LocalServer. The version call posts its form to the base URL
 * and turns the data object into a VersionDto, or null on a nonzero error code or text that is not
 * JSON. The group-chat call is made with wifi off, so it must go through the APN proxy read from
 * the telephony provider; it returns the error code as a string, or null when the code is nonzero.
 * The payment call runs asynchronously and hands the DAO back to the end handler.
 */
package cn.telneno.wanerqun.http.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.telneno.common.http.BaseHttpDao;
import cn.telneno.common.http.LocalServer;
import cn.telneno.wanerqun.AppStart;
import cn.telneno.wanerqun.DeviceProvider;
import cn.telneno.wanerqun.MainActivity;
import cn.telneno.wanerqun.R;
import cn.telneno.wanerqun.http.dto.VersionDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server calls (J11) against a local server. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    /** The preferred APN, with its proxy pointed at the local server. */
    public static class ApnProvider extends DeviceProvider {
        /**
         * Static so the provider instance Robolectric creates reads the port the test sets before
         * each call.
         */
        static int port;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One row is enough: the DAO reads only the proxy host and port columns.
            MatrixCursor cursor = new MatrixCursor(new String[] {"proxy", "port"});
            cursor.addRow(new Object[] {"127.0.0.1", port});
            return cursor;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void versionInfoSendsItsFieldsAndReadsTheAnswer() throws Exception {
        try (LocalServer server = LocalServer.answering("{\"error\":0,\"data\":{\"versionNo\":\"1.2.0\",\"useAssets\":\"1\","
                + "\"copyAssets\":\"0\",\"contentsUpdate\":\"1\",\"contentsPackageName\":\"c.zip\",\"appUpdate\":\"0\","
                + "\"appDownloadUrl\":\"http://d/a.apk\",\"packageName\":\"p.zip\"}}")) {
            // HTTP_BASE_URL is static, so each test points it at its own server before calling.
            BaseHttpDao.HTTP_BASE_URL = server.url();
            // The form shows the first two arguments end up as the v suffix 1.0.0-2-3 and the
            // fourth as a; the third appears in no field.
            VersionDto dto = new VersionJsonDao(app).getVersionInfo("2", "3", "9", "app");
            assertEquals("/index.php?r=version/version", server.uris.get(0));
            assertEquals(Map.of("p", "1", "a", "app", "v", "1.0.0-2-3"), server.forms.get(0));
            // Joining the fields lets one assertion cover all eight.
            assertEquals("1.2.0 1 0 1 c.zip 0 http://d/a.apk p.zip", dto.versionNo + " " + dto.useAssets + " " + dto.copyAssets + " "
                    + dto.contentsUpdate + " " + dto.contentsPackageName + " " + dto.appUpdate + " " + dto.appDownloadUrl + " " + dto.packageName);
        }
    }

    @Test
    public void anErrorCodeOrBadJsonGivesNull() throws Exception {
        // One answer has error 1 and the other is not JSON; both must give null.
        for (String answer : new String[] {"{\"error\":1,\"data\":{}}", "<html>"}) {
            try (LocalServer server = LocalServer.answering(answer)) {
                BaseHttpDao.HTTP_BASE_URL = server.url();
                assertNull(new VersionJsonDao(app).getVersionInfo("2", "3", "9", "app"));
            }
        }
    }

    @Test
    public void groupChatGoesThroughTheApnProxyWithoutWifi() throws Exception {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        Robolectric.setupContentProvider(ApnProvider.class, "telephony");
        try (LocalServer server = LocalServer.answering("{\"error\":0}")) {
            ApnProvider.port = server.port();
            // An answer with error 0 comes back as "0".
            assertEquals("0", new GroupChatJsonDao(app).CreatGroup("g1", "pa", "do", "nu", "a", "p", "u", "v", "t"));
            // A request sent through a proxy carries the full URL, so the server records an
            // absolute URI with the chat host, not just a path.
            assertEquals("http://chat.example/index.php?r=chat/create", server.uris.get(0));
            assertEquals(Map.of("group_id", "g1", "patient", "pa", "doctor", "do", "nurse", "nu", "a", "a", "p", "p", "u", "u", "v", "v",
                    "t", "t"), server.forms.get(0));
        }
        try (LocalServer server = LocalServer.answering("{\"error\":3}")) {
            ApnProvider.port = server.port();
            // A nonzero code such as 3 gives null.
            assertNull(new GroupChatJsonDao(app).CreatGroup("g1", "pa", "do", "nu", "a", "p", "u", "v", "t"));
        }
    }

    private PaymentDao pay(MainActivity activity, List<Message> ends) {
        PaymentDao dao = new PaymentDao(activity, R.layout.launch_view, R.id.launch_layout);
        dao.finishPaymentAsync("u1", "p1", "r1", new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message after handleMessage, so a copy is kept for the
                // checks.
                ends.add(Message.obtain(msg));
            }
        });
        AppStart.settle(() -> !ends.isEmpty());
        // Success is reported with what 1 and the DAO itself as obj.
        assertEquals(1, ends.get(0).what);
        assertEquals(dao, ends.get(0).obj);
        return dao;
    }

    @Test
    public void paymentSendsItsTokenAndHandsTheResultToTheEndHandler() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Message> ends = new ArrayList<>();
        try (LocalServer server = LocalServer.answering("{\"status\":\"ok\",\"result\":{\"success\":\"1\",\"gold\":\"30\",\"vipLevel\":\"2\"}}")) {
            BaseHttpDao.HTTP_BASE_URL = server.url();
            PaymentDao dao = pay(activity, ends);
            assertEquals("/money/pay", server.uris.get(0));
            // MD5 of userid=u1&productid=p1&receipt=r1&salt=YOUR_PAYMENT_SALT
            assertEquals(Map.of("userid", "u1", "productid", "p1", "receipt", "r1", "token", "4873cf03949965e2d62b56085bc7ca79"),
                    server.forms.get(0));
            // The payment result fields come from the result object of the answer.
            assertEquals("1 30 2", dao.getPaymentDto().success + " " + dao.getPaymentDto().gold + " " + dao.getPaymentDto().vipLevel);
        }
        // Cleared so that settle waits for the second call's own message.
        ends.clear();
        try (LocalServer server = LocalServer.answering("{\"status\":\"ng\",\"result\":{}}")) {
            BaseHttpDao.HTTP_BASE_URL = server.url();
            // Status ng still ends with the message, but leaves no payment result.
            assertNull(pay(activity, ends).getPaymentDto());
        }
    }
}
