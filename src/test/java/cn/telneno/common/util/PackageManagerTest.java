/*
 * Drives PackageManager's download dialog against a LocalServer and watches its end handler. The
 * server answers a Range request with 206 and at most 1000 bytes from the requested start, and
 * answers a plain request with the whole body. The helper shows the dialog and idles the main
 * looper until one end message arrives. It then checks that the dialog was shown with a progress
 * view and was closed. The first test checks the saved file byte for byte; the second sends no
 * length and expects an error.
 */
package cn.telneno.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.telneno.common.http.LocalServer;
import cn.telneno.wanerqun.AppStart;
import cn.telneno.wanerqun.MainActivity;
import cn.telneno.wanerqun.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The package download (J12) from a local server that serves ranges of at most 1000 bytes. */
@RunWith(RobolectricTestRunner.class)
public class PackageManagerTest {

    /**
     * Filled only by the first test; in the second test it is 2500 zero bytes.
     */
    private final byte[] content = new byte[2500];

    private List<Integer> download(LocalServer server, File dir) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Integer> ends = new ArrayList<>();
        PackageManager mgr = new PackageManager(activity, null);
        mgr.setDownloadInfo(server.url() + "/package.zip", "package.zip", dir.getAbsolutePath());
        // The handler runs on the main looper, so settle below must idle that looper for any end
        // message to be recorded.
        mgr.setEndHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ends.add(msg.what);
            }
        });
        mgr.showDownloadDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.progress));
        // Waits until the download posts its end message, success or error.
        AppStart.settle(() -> !ends.isEmpty());
        assertFalse(dialog.isShowing());
        return ends;
    }

    @Test
    public void packageIsSavedWholeInRanges() throws Exception {
        for (int i = 0; i < content.length; i++) {
            // Multiplying by 7 gives a varied pattern, so a chunk written at the wrong offset
            // changes the file.
            content[i] = (byte) (i * 7);
        }
        File dir = Files.createTempDirectory("package").toFile();
        try (LocalServer server = new LocalServer(exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range == null) {
                LocalServer.send(exchange, 200, content);
            } else {
                // Reads the start from a header such as bytes=2000-; the end is ignored, so start
                // 2000 returns bytes 2000 to 2499, only 500 of them.
                int start = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
                LocalServer.send(exchange, 206, Arrays.copyOfRange(content, start, Math.min(start + 1000, content.length)));
            }
        })) {
            assertEquals(List.of(PackageManager.MSG_DOWN_OVER), download(server, dir));
            // Every request is recorded, so this fixes how many calls the 2500 bytes took.
            assertEquals(4, server.uris.size());
        }
        assertArrayEquals(content, Files.readAllBytes(new File(dir, "package.zip").toPath()));
    }

    @Test
    public void aSizeThatCannotBeReadIsAnError() throws Exception {
        try (LocalServer server = new LocalServer(exchange -> {
            // Length 0 makes the reply chunked with no Content-Length, so the package size cannot
            // be read.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(content);
        })) {
            assertEquals(List.of(PackageManager.MSG_DOWN_ERROR), download(server, Files.createTempDirectory("package").toFile()));
        }
    }
}
