/*
 * Checks BaseActivity helpers through a MainActivity built under Robolectric. Mixing and
 * compression must each round-trip, and a missing asset must load as null. The user log must be
 * written to shared preferences when the instance is released and read back by the next instance.
 * The font size search must land on the right size. Native graphics mode lets the font heights
 * come from real text measurement.
 */
package cn.telneno.common.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import cn.telneno.common.util.UserLogUtil;
import cn.telneno.wanerqun.MainActivity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The common helpers (J13). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseActivityTest {

    /**
     * JUnit builds a fresh test object per test method, so each test gets its own newly created
     * activity.
     */
    private final BaseActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
    private final byte[] data = "<html>玩儿群 web package</html>".getBytes(StandardCharsets.UTF_8);

    @Test
    public void mixAndCompressAreEachUndoneByTheirPair() {
        byte[] mixed = activity.mixData(data, BaseActivity.MIX_KEY);
        assertFalse(Arrays.equals(data, mixed));
        assertArrayEquals(data, activity.unMixData(mixed, BaseActivity.MIX_KEY));

        byte[] compressed = activity.compressData(new ByteArrayInputStream(data)).toByteArray();
        // 0x1f is the first byte of the gzip magic number, which shows compressData writes gzip
        // framing.
        assertEquals((byte) 0x1f, compressed[0]);
        assertArrayEquals(data, activity.unCompressDate(new ByteArrayInputStream(compressed)).toByteArray());

        assertNull(activity.loadImageFileFomeAssets("www/missing.png"));
    }

    private String savedLog() {
        Application app = RuntimeEnvironment.getApplication();
        // The log is stored as Base64 of UTF-8 text, so it is decoded before the text checks.
        String saved = app.getSharedPreferences(UserLogUtil.SP_USER_LOG_FILE, 0).getString(UserLogUtil.SP_KEY_LOG_DATA, "");
        return new String(Base64.decode(saved, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    @Test
    public void userLogIsSavedOnReleaseAndReadBackByTheNextInstance() {
        Application app = RuntimeEnvironment.getApplication();
        UserLogUtil.createInstance(app);
        UserLogUtil.getInstance(app).writeLog(UserLogUtil.PAGE_ID_TOP, UserLogUtil.ACTION_SHOW, "first");
        // A page id of -1 is expected to be dropped; the assertion below checks that its data
        // never reaches the saved text.
        UserLogUtil.getInstance(app).writeLog(-1, UserLogUtil.ACTION_SHOW, "ignored");
        // Releasing is what writes the log out, so the saved text is only read after this call.
        UserLogUtil.releaseInstance();
        assertTrue(savedLog().contains("\"actionData\":\"first\""));
        assertFalse(savedLog().contains("ignored"));

        UserLogUtil.createInstance(app);
        UserLogUtil.getInstance(app).writeLog(UserLogUtil.PAGE_ID_SHOP, UserLogUtil.ACTION_BUY_ITEM, "second");
        UserLogUtil.releaseInstance();
        // The first entry must still come before the second, which shows the new instance read
        // back the earlier log and appended to it; ids are written as JSON numbers, e.g. pageId 1
        // and actionId 1.
        assertTrue(savedLog().matches(".*\"pageId\":1,\"actionId\":1,\"actionData\":\"first\".*\"pageId\":4,\"actionId\":2,\"actionData\":\"second\".*"));
    }

    @Test
    public void fontSizeIsTheLargestEvenSizeWhoseHeightFits() {
        // 60 px: 20 fits and the search climbs; 15 px: 20 does not and it descends
        for (int height : new int[] {60, 15}) {
            int size = activity.getFontSizeByHeight(height);
            assertEquals(0, size % 2);
            assertTrue(activity.getFontHeight(size) < height);
            // Checking size + 2 as well proves the result is the largest even size, not just one
            // that fits.
            assertTrue(activity.getFontHeight(size + 2) >= height);
        }
    }
}
