/*
 * Tests the photo flow: the page's photo command starts the camera, and the camera's result is
 * shown for confirmation. A media provider is registered before startup so the app can scan the
 * captured file. takePhoto writes a JPEG of a chosen size to capture.jpg and reports RESULT_OK
 * with no data. The app must then read the file and show a confirm layout. The tests check how a
 * large photo is decoded, sized and centred, that OK removes the layout, and that retake restarts
 * the camera.
 */
package cn.telneno.wanerqun;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The page's photo command (J4) and the camera's answer (J8). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    /** The device's media provider, as far as MediaStore.scanFile asks it: a content Uri for the file. */
    public static class MediaProvider extends DeviceProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority("media").path(arg).build());
            return out;
        }
    }

    private MainActivity activity;
    /**
     * The camera intent's output Uri must point at this file.
     */
    private final File capture = new File(Environment.getExternalStorageDirectory(), "capture.jpg");

    @Before
    public void start() {
        // Registered before start so the "media" authority exists when the app scans the file.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        activity = AppStart.start();
    }

    private void assertCameraStarted() {
        // Takes the next activity started for a result, which must be the capture intent with the
        // CAMERA_WITH_DATA request code.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(MainActivity.CAMERA_WITH_DATA, started.requestCode);
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(capture.getAbsolutePath(), output.getPath());
    }

    private View takePhoto(int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(capture)) {
            // The bitmap is blank; only its size matters to the decode and layout checks.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Data is null, so the app must load the photo from capture.jpg rather than from the
        // intent.
        activity.onActivityResult(MainActivity.CAMERA_WITH_DATA, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        View confirm = activity.findViewById(R.id.capture_confirm_layout);
        assertNotNull(confirm);
        return confirm;
    }

    @Test
    public void photoCommandStartsTheCameraOnCaptureJpg() {
        assertTrue(shadowOf(AppStart.webView()).getWebViewClient()
                .shouldOverrideUrlLoading(AppStart.webView(), "native-call:#iOS#photo#iOS#"));
        assertCameraStarted();
    }

    @Test
    public void largePhotoIsDecodedSmallerFittedAndCompressedOnOk() throws Exception {
        // 3000 by 2000 has a 3:2 ratio, which the fitted view must keep.
        View confirm = takePhoto(3000, 2000);
        ImageView image = confirm.findViewById(R.id.capture_img);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The bitmap shown is at most 1500 wide, at least half of the 3000 source width.
        assertTrue(shown.getWidth() <= 1500);
        View show = confirm.findViewById(R.id.show_layout);
        // Space for the image is the show layout's height less the OK button and a 20 px margin.
        int room = show.getHeight() - confirm.findViewById(R.id.bt_ok).getHeight() - 20;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
        assertTrue(show.getWidth() > 0 && params.width <= show.getWidth() && params.height <= room);
        // Together with the bounds above, the image must fill the width or the height room, so it
        // is scaled as large as fits.
        assertTrue(params.width == show.getWidth() || params.height == room);
        assertEquals(1.5f, params.width / (float) params.height, 0.02f);
        // Centred horizontally: e.g. a 480 wide layout and a 400 wide image give a 40 px left
        // margin.
        assertEquals((show.getWidth() - params.width) / 2, params.leftMargin);

        confirm.findViewById(R.id.bt_ok).performClick();
        // The spinner is visible while the OK work runs; settle then waits until the confirm
        // layout is removed.
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.spinner_layout).getVisibility());
        AppStart.settle(() -> activity.findViewById(R.id.capture_confirm_layout) == null);
        assertNull(activity.findViewById(R.id.capture_confirm_layout));
    }

    @Test
    public void retakeClosesTheConfirmViewAndStartsTheCameraAgain() throws Exception {
        // A 400 by 300 photo is small enough to be shown at its full 400 px width.
        View confirm = takePhoto(400, 300);
        Bitmap shown = ((BitmapDrawable) ((ImageView) confirm.findViewById(R.id.capture_img)).getDrawable()).getBitmap();
        assertEquals(400, shown.getWidth());
        // Retake removes the confirm layout and must start the capture intent again.
        confirm.findViewById(R.id.bt_ng).performClick();
        assertNull(activity.findViewById(R.id.capture_confirm_layout));
        assertCameraStarted();
    }
}
