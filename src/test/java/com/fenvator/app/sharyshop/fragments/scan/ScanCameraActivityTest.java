/*
 * Runs the scan activity under Robolectric's camera and surface shadows. The surface callbacks are
 * fired by hand, and a preview frame holding a drawn EAN-13 code is fed to the preview callback.
 * The result is then passed back into the bonus-card dialog. Other tests check that autofocus is
 * still requested after the torch is switched on, and that a camera released on pause opens again
 * on resume. The decode thread's looper and the main looper run queued work only when idled here.
 */
package com.fenvator.app.sharyshop.fragments.scan;

import static com.fenvator.app.sharyshop.ScreenSteps.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.fenvator.app.sharyshop.AppHost;
import com.fenvator.app.sharyshop.MainActivity;
import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.ScanCameraActivity;
import com.fenvator.app.sharyshop.ScreenSteps;
import com.fenvator.app.sharyshop.data.bonuscards.BonusCard;
import com.fenvator.app.sharyshop.data.bonuscards.BonusCardManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScanCameraActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.dropSingletons();
    }

    /** A camera frame (NV21) of the preview's size, holding the EAN-13 code across its rows or columns. */
    private static byte[] frame(String code, int width, int height, boolean barsAlongY) throws Exception {
        // Encodes the code as a one-row bit matrix. It is as wide as the frame when the bars run
        // along x, or as tall as the frame when they run along y. Each set bit is a black module.
        BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, barsAlongY ? height : width, 1, null);
        // NV21 holds width*height luminance bytes followed by half as many chroma bytes, e.g. 640
        // by 480 gives 460800. Only the luminance plane is written.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                nv21[x + y * width] = bars.get(barsAlongY ? y : x, 0) ? 0 : (byte) 255;
        return nv21;
    }

    static ScanCameraFragment<?> fragment(Activity scan) {
        return (ScanCameraFragment<?>) ((ScanCameraActivity) scan).getSupportFragmentManager().findFragmentById(R.id.layout_root);
    }

    static ShadowSurfaceView.FakeSurfaceHolder holder(Activity scan) {
        return shadowOf((SurfaceView) scan.findViewById(R.id.camera_preview)).getFakeSurfaceHolder();
    }

    static void surfaceCreated(Activity scan) {
        for (SurfaceHolder.Callback c : holder(scan).getCallbacks())
            c.surfaceCreated(holder(scan));
    }

    /** The preview's surface is laid out; the host's surface holder has no Surface, a device's always does. */
    void surfaceChanged(Activity scan) {
        final ShadowSurfaceView.FakeSurfaceHolder holder = holder(scan);
        final Surface surface = new Surface();
        // A dynamic proxy answers getSurface with a new Surface and forwards every other call to
        // the fake holder.
        SurfaceHolder withSurface = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(holder, args));
        for (SurfaceHolder.Callback c : holder.getCallbacks())
            c.surfaceChanged(withSurface, ImageFormat.NV21, 640, 480);
    }

    @Test
    public void aScannedEan13ReachesTheCardDialog() throws Exception {
        MainActivity main = (MainActivity) AppHost.signUp("card.scan@example.org", "secret1", "Scan");
        ScreenSteps.open(main, R.string.navigation_item_bonus_cards);
        shadowOf(main).clickMenuItem(R.id.action_add);
        View dialog = dialog(main.getSupportFragmentManager(), "edit");
        // Tapping the barcode view asks main to start the scan activity for a result. That request
        // is read from the shadow and started by hand.
        dialog.findViewById(R.id.barcodeView_bonus_card).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();

        final Activity scan = AppHost.start(request.intent);
        final ScanCameraFragment<?> camera = fragment(scan);
        // surfaceCreated comes first; the test waits for the preview to run before reporting
        // surfaceChanged.
        surfaceCreated(scan);
        AppHost.waitFor(() -> camera.previewRunning);
        surfaceChanged(scan);
        Camera.Size size = camera.camera.getParameters().getPreviewSize();
        // The frame takes the camera's preview size, and its bar direction follows the
        // orientation, so the code lies across the lines the decoder reads.
        shadowOf(camera.camera).invokePreviewCallback(frame("5901234123457", size.width, size.height, camera.inPortrait));
        AppHost.waitFor(scan::isFinishing);
        // Once the code is read, no further scan cycle starts.
        shadowOf(camera.decodeHandlerThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(camera.isAutoFocusing);

        // Hands the scan's result code and intent to main as if the system had delivered them,
        // which fills the dialog's barcode field.
        shadowOf(main).receiveResult(request.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        dialog = dialog(main.getSupportFragmentManager(), "edit");
        assertEquals("5901234123457", ((EditText) dialog.findViewById(R.id.editText_bonus_card_barcode)).getText().toString());
        dialog.findViewById(R.id.button_save).performClick();
        BonusCard card = BonusCardManager.getInstance(main).getAllBonusCards().get(0);
        assertEquals("5901234123457", card.barcode);
        // Saving stores the scanned digits with the type EAN_13.
        assertEquals("EAN_13", card.barcodeType);
    }

    @Test
    public void turningTheLightOnWhileFocusingKeepsScanning() throws Exception {
        Activity scan = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ScanCameraActivity.class));
        final ScanCameraFragment<?> camera = fragment(scan);
        surfaceCreated(scan);
        AppHost.waitFor(() -> camera.previewRunning);
        // The host's camera focuses only on request ("auto"). A device's open sees that through the
        // surface, which the host's holder lacks then, and pumps autofocus each cycle.
        camera.pumpAutoFocus = true;
        surfaceChanged(scan);
        ShadowCamera cam = shadowOf(camera.camera);
        // Focus completes and then an empty frame arrives, so decoding fails. The next cycle must
        // then request focus again.
        cam.invokeAutoFocusCallback(true, camera.camera);
        cam.invokePreviewCallback(new byte[640 * 480 * 3 / 2]); // no code in sight
        shadowOf(camera.decodeHandlerThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(cam.hasRequestedAutoFocus());

        // After the torch is switched on mid-cycle, a further second on the main looper must still
        // leave an autofocus request made.
        scan.findViewById(R.id.view_flashlight).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.camera.getParameters().getFlashMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(cam.hasRequestedAutoFocus());
    }

    @Test
    public void aCameraThatOpensAfterTheScreenIsLeftIsReleased() throws Exception {
        Activity scan = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ScanCameraActivity.class));
        final ScanCameraFragment<?> camera = fragment(scan);
        surfaceCreated(scan);
        // Pauses right after surfaceCreated, while the camera may still be opening. After
        // settling, the fragment holds no camera and the keep-screen-on flag is cleared.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(scan);
        ScreenSteps.settle();
        assertNull(camera.camera);
        assertEquals(0, scan.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(scan);
        // Resuming opens the camera again; the test waits for the fragment to hold it.
        AppHost.waitFor(() -> camera.camera != null);
    }
}
