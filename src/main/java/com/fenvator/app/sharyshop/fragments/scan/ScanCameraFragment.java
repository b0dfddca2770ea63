/*
 * Runs a camera barcode scanner as an abstract fragment that opens the camera in the background
 * and sets orientation, preview size, zoom and flash when the surface changes. It then repeatedly
 * focuses, grabs one preview frame and decodes it as a one-dimensional barcode. Each cycle focuses
 * on the main thread, hands the frame to DecodeHandler on its own HandlerThread, and lets
 * DecodeResultHandler on the main thread report the outcome and schedule the next cycle through
 * autoFocusRunnable after a delay. Subclasses turn a decoded string into a Parcelable object on
 * the decode thread and react to read, found and unfound barcodes. The flags previewRunning,
 * isAutoFocusing and decodingDisabled gate the cycle, and onPause releases the camera, which is
 * opened again through surfaceCreated.
 */
package com.fenvator.app.sharyshop.fragments.scan;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.utils.ParallelAsyncTask;
import com.fenvator.app.sharyshop.utils.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.client.android.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.MultiFormatOneDReader;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Base camera scanner logic class.
 */
public abstract class ScanCameraFragment<T extends Parcelable> extends Fragment implements SurfaceHolder.Callback, Camera.AutoFocusCallback {

    /**
     * Zoom ratios are given in hundredths, so 200 means 2x; surfaceChanged picks the largest ratio
     * below it.
     */
    private static final int TARGET_ZOOM_VALUE_HNDTHS = 200;

    static final boolean LOG_CAMERA_ACCESS = false;

    static final boolean LOG_TRY_HARDER = false;

    static final String TAG = ScanCameraFragment.class.getSimpleName();

    /**
     * Pause before the next focus-and-decode cycle, after a cycle's result, a focus failure or a
     * flash toggle.
     */
    private static final int AUTO_FOCUS_DELAY_MS = 750;

    private static final long LASER_UPDATE_MILLIS = 150L;

    /**
     * Alpha steps ramp up to fully opaque and back down, then repeat.
     */
    private static final int[] SCANNER_ALPHA = {16, 64, 128, 192, 255, 192, 128, 64};

    /**
     * Parameter value of the continuous picture focus mode; when the camera lists it, no autofocus
     * is requested per cycle.
     */
    public static final String CONTINUOUS_AUTO_FOCUS = "continuous-picture";

    /**
     * Bundle key that carries the resolved object from the decode thread to DecodeResultHandler.
     */
    static final String EXTRA_OUT_OBJECT = ScanCameraFragment.class.getName() + ".barcode_object";

    /**
     * Adds the TRY_HARDER hint and allows the decode loop a second pass.
     */
    static final boolean ALLOW_TRY_HARDER = true;

    /**
     * Runs on decodeHandlerThread and receives frames from previewCallback.
     */
    DecodeHandler<T> decodeHandler;

    /**
     * Bound to the main looper; receives each decode outcome.
     */
    DecodeResultHandler<T> decodeResultHandler;

    /**
     * Set while a scan cycle is in flight, so autoFocusRunnable does not start a second one.
     */
    volatile boolean isAutoFocusing;

    /**
     * True between a successful startPreview and the next stop; frames and focus results are
     * forwarded only while it is set.
     */
    volatile boolean previewRunning;

    /**
     * Read on the decode thread, where a set flag makes incoming frames be dropped.
     */
    volatile boolean decodingDisabled;



    /**
     * Only its RGB part is used; updateLaserRunnable supplies the alpha.
     */
    int laserColor;

    /**
     * Index of the next SCANNER_ALPHA entry, kept within the array by the modulo step.
     */
    int laserAlphaPos;

    HandlerThread decodeHandlerThread;

    /**
     * True when the camera lacks continuous picture focus, so each cycle must request a focus
     * first.
     */
    boolean pumpAutoFocus;

    /**
     * Set by surfaceChanged and read on the decode thread to decide whether frames are transposed.
     */
    boolean inPortrait;

    ProgressDialog progressDlg;

    /**
     * Null whenever no camera is open; set in initCamera's onPostExecute and cleared by
     * releaseCamera.
     */
    Camera camera;

    View laserView;

    SurfaceView surfaceView;

    View rootView;

    public boolean isDecodingDisabled() {
        return decodingDisabled;
    }

    /**
     * Only a change from disabled to enabled restarts the scan loop. DecodeHandler drops frames
     * without replying while disabled, so no pending cycle would resume scanning on its own.
     */
    public void setDecodingDisabled(boolean decodingDisabled) {
        if (!decodingDisabled && this.decodingDisabled != decodingDisabled) {
            startAutoFocusAndDecoding();
        }
        this.decodingDisabled = decodingDisabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // On the GT-S5830i device model landscape is forced first; the decode thread and both
        // handlers are built only when this branch is not taken, that is on other devices or once
        // landscape is already requested.
        if (Build.DEVICE.equals("GT-S5830i")
                && activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // Decoding runs on this looper thread so frame processing stays off the main thread;
            // onDestroy quits it.
            this.decodeHandlerThread = new HandlerThread("DecodeThread");
            this.decodeHandlerThread.start();

            this.decodeHandler = new DecodeHandler<T>(this, this.decodeHandlerThread.getLooper());
            // Built on the main thread, so its no-argument Handler constructor binds it to the
            // main looper.
            this.decodeResultHandler = new DecodeResultHandler<T>(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.camera_preview, container, false);
        this.laserColor = getResources().getColor(R.color.viewfinder_laser);
        this.laserView = this.rootView.findViewById(R.id.view_barcode_line);

        // Starts the laser pulse; updateLaserRunnable reposts itself every LASER_UPDATE_MILLIS
        // until onDestroyView removes it.
        this.rootView.postDelayed(this.updateLaserRunnable, LASER_UPDATE_MILLIS);
        this.surfaceView = (SurfaceView) this.rootView.findViewById(R.id.camera_preview);
        SurfaceHolder holder = this.surfaceView.getHolder();
        // surfaceCreated opens the camera and surfaceChanged configures it.
        holder.addCallback(this);
        // Push buffers are the surface type camera preview needs on older platform versions; newer
        // ones set it automatically and ignore this call.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // The flashlight button flips turnOnLight and applies it to an open camera.
        this.rootView.findViewById(R.id.view_flashlight).setOnClickListener(this.toggleLightListener);

        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        // The laser runnable reposts itself on this view, so it ends with the view.
        this.rootView.removeCallbacks(this.updateLaserRunnable);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (this.decodeHandlerThread != null) {
            // Quitting drops any frames still queued for decoding.
            this.decodeHandlerThread.quit();
        }
        if (this.progressDlg != null) {
            this.progressDlg.dismiss();
            this.progressDlg = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released while paused and opened again through surfaceCreated and
        // initCamera.
        releaseCamera();
    }

    /**
     * Stops the preview before releasing and clears previewRunning, so later frame and focus
     * callbacks forward nothing; also clears the keep-screen-on flag that initCamera set. Does
     * nothing when no camera is open.
     */
    public void releaseCamera() {
        if (this.camera != null) {
            if (this.previewRunning) {
                this.camera.stopPreview();
                this.previewRunning = false;
            }
            this.camera.release();
            this.camera = null;
            Activity activity = getActivity();
            if (activity != null) {
                Window window = activity.getWindow();
                if (window != null) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    }

    /**
     * Opens a camera on a background task and hands it to callback. An open camera is passed at
     * once; with no activity the callback gets null; when the fragment is not visible nothing
     * happens and the callback is never called.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void initCamera(final CameraOpenedCallback callback) {
        if (this.camera != null) {
            if (callback != null) {
                callback.onCameraOpened(this.camera);
            }
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            if (callback != null) {
                callback.onCameraOpened(this.camera);
            }
            return;
        }

        if (!isVisible()) {
            return;
        }
        new ParallelAsyncTask<Void, Void, Camera>() {

            @Override
            protected Camera doInBackground(Void... params) {
                // Camera.open() with no index returns the first back-facing camera, or null when
                // there is none; the loop below then tries each camera by index and returns the
                // first that opens. Exceptions are logged and count as a failure.
                Camera cam = null;
                try {
                    cam = Camera.open();
                } catch (Exception e) {
                    Log.e(ScanCameraFragment.TAG, "Could not open camera!", e);
                }
                // fall back to opening each camera by index
                if (cam == null && Utils.IS_AT_LEAST_GINGERBREAD) {
                    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                        try {
                            cam = Camera.open(i);
                        } catch (Exception e) {
                            Log.e(ScanCameraFragment.TAG, "Failed to open camera #" + i + ", skipping it...", e);
                        }
                        if (cam != null) {
                            return cam;
                        }
                    }
                }
                return cam;
            }

            @Override
            protected void onPostExecute(final Camera result) {
                // A camera that opens after onPause is released at once, as onPause would have.
                if (result != null && !ScanCameraFragment.this.isResumed()) {
                    result.release();
                    return;
                }
                // A null result is stored as well, so camera stays null and the callback reports
                // the failure.
                ScanCameraFragment.this.camera = result;
                if (ScanCameraFragment.this.camera == null) {
                    if (callback != null) {
                        callback.onCameraOpened(ScanCameraFragment.this.camera);
                    }
                } else {
                    // The camera is configured here only when no preview is running and the
                    // surface exists.
                    if (!ScanCameraFragment.this.previewRunning && ScanCameraFragment.this.surfaceView.getHolder().getSurface() != null) {
                        final Camera.Parameters parameters = ScanCameraFragment.this.camera.getParameters();
                        final Camera.Size previewSize = parameters.getPreviewSize();
                        boolean pump = true;
                        final List<String> focusModes = parameters.getSupportedFocusModes();
                        // With continuous picture focus the camera focuses by itself, so
                        // pumpAutoFocus is cleared and each cycle skips the focus request;
                        // otherwise it is set and every cycle asks for a single focus.
                        if (focusModes.contains(ScanCameraFragment.CONTINUOUS_AUTO_FOCUS)) {
                            parameters.setFocusMode(ScanCameraFragment.CONTINUOUS_AUTO_FOCUS);
                            ScanCameraFragment.this.camera.setParameters(parameters);
                            ScanCameraFragment.this.pumpAutoFocus = false;
                            pump = false;
                        }

                        if (pump) {
                            ScanCameraFragment.this.pumpAutoFocus = true;
                        }

                        // Passes the camera's current preview size as the desired size, so its
                        // aspect ratio guides getBestPreviewSize; surfaceChanged then applies
                        // orientation, size, zoom and flash and starts the scan loop.
                        ScanCameraFragment.this.surfaceChanged(ScanCameraFragment.this.surfaceView.getHolder(), parameters.getPreviewFormat(), previewSize.width, previewSize.height);
                    }

                    final Window window = activity.getWindow();
                    if (window != null) {
                        // Keeps the screen on while the camera is held; releaseCamera clears the
                        // flag.
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    if (callback != null) {
                        // The callback runs after the configuration above, so it receives a camera
                        // already set up.
                        callback.onCameraOpened(ScanCameraFragment.this.camera);
                    }
                }
            }
        }.execute();
    }

    /**
     * Starts one scan cycle. With pumpAutoFocus a single focus is requested and the camera calls
     * onAutoFocus; with continuous focus onAutoFocus is called directly. Does nothing unless the
     * preview runs and a camera is open; a thrown exception schedules a retry through
     * autoFocusRunnable after AUTO_FOCUS_DELAY_MS.
     */
    void startAutoFocusAndDecoding() {
        if (this.previewRunning && this.camera != null) {
            try {
                if (this.pumpAutoFocus) {
                    this.camera.autoFocus(this);
                } else {
                    onAutoFocus(true, this.camera);
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not auto focus", e);
                // No result will clear the flag for this failed cycle, so the retry could not run.
                this.isAutoFocusing = false;
                this.rootView.postDelayed(this.autoFocusRunnable, AUTO_FOCUS_DELAY_MS);
            }
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (this.previewRunning) {
            camera.setOneShotPreviewCallback(this.previewCallback);
        }
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // Attaches the surface and starts the preview, setting previewRunning so frames and focus
        // results are forwarded. A null camera or holder, or a failing setPreviewDisplay, is only
        // logged and leaves previewRunning unchanged.
        final CameraOpenedCallback callback = new CameraOpenedCallback() {

            @Override
            public void onCameraOpened(Camera c) {
                try {
                    if (c != null && holder != null) {
                        c.setPreviewDisplay(holder);
                        c.startPreview();
                        ScanCameraFragment.this.previewRunning = true;
                    } else {
                        Log.e(TAG, "Could not initialize camera or surface holder is empty. camera exists: " + (c != null) + ", holder exists: " + (holder != null));
                    }
                } catch (IOException e) {
                    Log.d(TAG, "Could not start camera preview", e);
                }
            }
        };
        // Opens the camera when none is held; otherwise the open one is reused.
        if (this.camera == null) {
            initCamera(callback);
        } else {
            callback.onCameraOpened(this.camera);
        }
    }

    /**
     * Left empty: the camera is released in onPause rather than when the surface goes away.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int desiredWidth, int desiredHeight) {
        // Also called from initCamera's onPostExecute with the camera's own preview size. Nothing
        // happens without a surface or an open camera.
        if (holder.getSurface() == null || this.camera == null) {
            return;
        }
        // Cleared before stopping so frames and focus results that arrive during reconfiguration
        // are not forwarded; it is set again only after startPreview succeeds.
        this.previewRunning = false;
        try {
            this.camera.stopPreview();
            final Display display = getActivity().getWindow().getWindowManager().getDefaultDisplay();
            int cameraRotation = 0;
            int displayWidth = 0;
            int displayHeight = 0;

            // Maps screen rotation to a display orientation, with 90 and 270 swapped, and swaps
            // the dimensions for 90 and 270 so displayWidth and displayHeight hold the rotation-0
            // dimensions.
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    cameraRotation = 0;
                    displayWidth = display.getWidth();
                    displayHeight = display.getHeight();
                    break;
                case Surface.ROTATION_90:
                    cameraRotation = 270;
                    displayWidth = display.getHeight();
                    displayHeight = display.getWidth();
                    break;
                case Surface.ROTATION_180:
                    cameraRotation = 180;
                    displayWidth = display.getWidth();
                    displayHeight = display.getHeight();
                    break;
                case Surface.ROTATION_270:
                    cameraRotation = 90;
                    displayWidth = display.getHeight();
                    displayHeight = display.getWidth();
                    break;
            }
            Camera.Size previewSize;
            // A device that is tall at rotation 0 gets 90 more degrees. Traced: rotation 0 gives
            // 90 with inPortrait true; rotation 90 gives 270 plus 90, wrapped to 0, with
            // inPortrait false; rotation 180 gives 270 with inPortrait true; rotation 270 gives
            // 180 with inPortrait false. Devices that are wide at rotation 0 keep the mapped value
            // and never set inPortrait.
            if (displayHeight > displayWidth) {
                // Both branches choose the size the same way; they differ only in inPortrait,
                // which makes DecodeHandler transpose frames.
                if (cameraRotation == 0 || cameraRotation == 180) {
                    this.inPortrait = true;
                    previewSize = getBestPreviewSize(desiredHeight > desiredWidth, desiredWidth, desiredHeight);
                } else {
                    this.inPortrait = false;
                    previewSize = getBestPreviewSize(desiredHeight > desiredWidth, desiredWidth, desiredHeight);
                }
                cameraRotation += 90;
                if (cameraRotation >= 360) {
                    cameraRotation -= 360;
                }
            } else {
                this.inPortrait = false;
                previewSize = getBestPreviewSize(false, desiredWidth, desiredHeight);
            }
            this.camera.setDisplayOrientation(cameraRotation);

            this.camera.setPreviewDisplay(holder);
            final Camera.Parameters params = this.camera.getParameters();
            params.setPreviewSize(previewSize.width, previewSize.height);
            // Zoom ratios are in hundredths and ascending, so this picks the index of the largest
            // ratio below TARGET_ZOOM_VALUE_HNDTHS. For ratios 100, 150, 200, 250 it sets index 1,
            // a 1.5x zoom.
            if (params.isZoomSupported()) {
                List<Integer> zoomRatios = params.getZoomRatios();
                int zoom = 0;
                int i = 0;
                for (Integer integer : zoomRatios) {
                    if (integer < TARGET_ZOOM_VALUE_HNDTHS) {
                        zoom = i;
                    }
                    i++;
                }
                params.setZoom(zoom);
            }
            // Flash mode follows turnOnLight, so the chosen light state carries over into each
            // reconfiguration and reopening.
            setupFlash(params);
            this.camera.setParameters(params);
            this.camera.startPreview();
            this.previewRunning = true;
            // Starts the first scan cycle for this preview.
            startAutoFocusAndDecoding();
        } catch (IOException e) {
            Log.d(TAG, "Could not re-start preview", e);
        }
    }

    /**
     * Writes the flash mode into parameters, which the caller must apply with setParameters, then
     * updates the flashlight icon and label only when the root view exists and is visible.
     */
    private void setupFlash(final Camera.Parameters parameters) {
        parameters.setFlashMode(this.turnOnLight ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        if (this.rootView == null || !isVisible()) {
            return;
        }
        final ImageView imgV = (ImageView) this.rootView.findViewById(R.id.imageView_flashlight);
        if (this.turnOnLight) {
            imgV.setImageResource(R.drawable.device_access_flash_on_selected);
            Utils.setTextView(this.rootView, R.id.textView_flashlight, R.string.camera_turn_light_off);
            return;
        }
        imgV.setImageResource(R.drawable.device_access_flash_on);
        Utils.setTextView(this.rootView, R.id.textView_flashlight, R.string.camera_turn_light_on);
    }

    /**
     * Chooses a supported preview size in two passes. The first keeps every size whose aspect
     * ratio matches the desired one within 0.00001, or, while none does, the single closest size
     * so far. The second takes the last kept size at least as large as desired in both dimensions,
     * or the first kept size when none is. Returns null only when no camera is open.
     */
    private Camera.Size getBestPreviewSize(boolean portrait, int desiredWidth, int desiredHeight) {
        if (this.camera == null) {
            return null;
        }
        final List<Camera.Size> sizes = this.camera.getParameters().getSupportedPreviewSizes();
        float curDiff = Float.MAX_VALUE;

        // For portrait the desired dimensions are swapped, so 720x1280 is matched as 1280x720.
        if (portrait) {
            final int tmp = desiredWidth;
            desiredWidth = desiredHeight;
            desiredHeight = tmp;
        }
        if (desiredHeight == 0) {
            desiredHeight = 1;// avoiding div by 0
        }
        final float desiredRatio = (desiredWidth / (float) desiredHeight);

        final ArrayList<Camera.Size> bestFits = new ArrayList<Camera.Size>(sizes.size());
        for (Camera.Size s : sizes) {
            final float ratio = (s.width / (float) s.height);
            final float ratioDiff = Math.abs(ratio - desiredRatio);
            if (ratioDiff < 0.00001f) {
                // The first exact match discards the near matches kept before it; later exact
                // matches are added alongside.
                if (!(curDiff < 0.00001f)) {
                    bestFits.clear();
                }
                curDiff = ratioDiff;
                bestFits.add(s);
            } else if (ratioDiff < curDiff) {
                curDiff = ratioDiff;
                bestFits.clear();
                bestFits.add(s);
            }
        }

        Camera.Size bestPreviewSize = bestFits.get(0);

        // Example with desired 1280x720: sizes 1920x1080 and 1280x720 both match exactly and are
        // kept, 800x480 is not closer than an exact match, and this pass returns 1280x720, the
        // last kept size at least 1280x720.
        for (Camera.Size s : bestFits) {
            if (s.width >= desiredWidth && s.height >= desiredHeight) {
                bestPreviewSize = s;
            }
        }

        Log.d(TAG, "Best Preview Size: " + bestPreviewSize.width + " x " + bestPreviewSize.height);
        return bestPreviewSize;
    }

    /**
     * Starts the next scan cycle unless one is already in flight. isAutoFocusing stays set until
     * DecodeResultHandler handles that cycle's outcome, or until a focus failure or flash toggle
     * clears it.
     */
    private final Runnable autoFocusRunnable = new Runnable() {

        @Override
        public void run() {
            if (!ScanCameraFragment.this.isAutoFocusing) {
                ScanCameraFragment.this.isAutoFocusing = true;
                startAutoFocusAndDecoding();
            }
        }
    };

    /**
     * Pulses the laser line: each tick puts the next SCANNER_ALPHA entry in the alpha byte of
     * laserColor, so alpha 128 gives 0x80 followed by the laser's RGB. Eight ticks of 150 ms make
     * a 1.2 second cycle; it reposts itself even without a laser view.
     */
    private final Runnable updateLaserRunnable = new Runnable() {

        @Override
        public void run() {
            if (ScanCameraFragment.this.laserView != null) {
                int newColor = ScanCameraFragment.SCANNER_ALPHA[ScanCameraFragment.this.laserAlphaPos] << 24 | (ScanCameraFragment.this.laserColor & 0xffffff);
                ScanCameraFragment.this.laserView.setBackgroundColor(newColor);

                ScanCameraFragment.this.laserAlphaPos = (ScanCameraFragment.this.laserAlphaPos + 1) % ScanCameraFragment.SCANNER_ALPHA.length;
            }
            ScanCameraFragment.this.rootView.postDelayed(this, LASER_UPDATE_MILLIS);
        }
    };

    /**
     * Sends one preview frame to the decode thread with width in arg1, height in arg2 and the raw
     * bytes as obj; frames that arrive while previewRunning is cleared are dropped.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (ScanCameraFragment.this.previewRunning) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                // the decode handler does not inspect the message code
                Message message = Message.obtain(ScanCameraFragment.this.decodeHandler, 0, size.width, size.height, data);
                message.sendToTarget();
            }
        }
    };

    /**
     * Requested light state; setupFlash reads it whenever parameters are built, so a toggle made
     * with no camera open takes effect at the next configuration.
     */
    boolean turnOnLight;

    private final View.OnClickListener toggleLightListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ScanCameraFragment.this.turnOnLight = !ScanCameraFragment.this.turnOnLight;
            // With no camera open only the stored state flips.
            if (ScanCameraFragment.this.camera != null) {
                try {
                    // Autofocus is cancelled before the parameters change. A cancelled focus gets no
                    // callback, so the flag is cleared here, and the scan loop restarts through
                    // autoFocusRunnable after AUTO_FOCUS_DELAY_MS.
                    ScanCameraFragment.this.camera.cancelAutoFocus();
                    ScanCameraFragment.this.isAutoFocusing = false;
                    final Camera.Parameters parameters = ScanCameraFragment.this.camera.getParameters();
                    setupFlash(parameters);
                    ScanCameraFragment.this.camera.setParameters(parameters);

                    ScanCameraFragment.this.rootView.postDelayed(ScanCameraFragment.this.autoFocusRunnable, AUTO_FOCUS_DELAY_MS);
                } catch (Exception e) {
                    Log.d(TAG, "Failed to toggle flash", e);
                }
            }
        }
    };

    /**
     * Called on the decode thread for each read barcode. A null return sends the barcode to
     * handleNonFoundObject; any other value is parcelled to the main thread for handleFoundObject.
     */
    protected abstract T resolveBarcodeObject(String barcode, BarcodeFormat format);

    /**
     * Called on the main thread as soon as a barcode is read, before the resolved object arrives.
     */
    abstract void showProgressForBarcode(String barcode);

    /**
     * Called on the main thread before handleFoundObject or handleNonFoundObject.
     */
    abstract void hideProgress();

    /**
     * Receives the barcode text when resolveBarcodeObject returned null; scanning resumes after
     * AUTO_FOCUS_DELAY_MS.
     */
    public abstract void handleNonFoundObject(String barcode);

    /**
     * Receives the resolved object; DecodeResultHandler schedules no further cycle after it.
     */
    public abstract void handleFoundObject(T object);

    /**
     * Decodes frames on the decode thread's looper. It holds the fragment weakly so queued frames
     * do not keep it reachable, and builds one reader for seven one-dimensional formats, with
     * TRY_HARDER when ALLOW_TRY_HARDER is set.
     */
    private static final class DecodeHandler<T extends Parcelable> extends Handler {

        private WeakReference<ScanCameraFragment<T>> ref;

        private Hashtable<DecodeHintType, Object> hints;

        private MultiFormatOneDReader multiFormatReader;

        public DecodeHandler(ScanCameraFragment<T> aFrg, Looper looper) {
            super(looper);
            this.ref = new WeakReference<ScanCameraFragment<T>>(aFrg);
            this.hints = new Hashtable<DecodeHintType, Object>();
            if (ScanCameraFragment.ALLOW_TRY_HARDER) {
                this.hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            }

            final Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>(Arrays.asList(BarcodeFormat.EAN_8,
                    BarcodeFormat.EAN_13,
                    BarcodeFormat.UPC_A,
                    BarcodeFormat.UPC_E,
                    BarcodeFormat.CODE_39,
                    BarcodeFormat.CODE_128,
                    BarcodeFormat.ITF));
            this.hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

            this.multiFormatReader = new MultiFormatOneDReader(this.hints);
        }

        @Override
        public void handleMessage(Message message) {
            final ScanCameraFragment<T> sc = this.ref.get();
            // Returns without replying when the fragment is gone or decoding is disabled; with no
            // reply nothing schedules the next cycle, so scanning stays paused until
            // setDecodingDisabled(false) starts it again.
            if (sc == null || sc.decodingDisabled) {
                return;
            }
            int width = message.arg1;
            int height = message.arg2;

            // A frame with no size counts as a failed decode, so the loop still goes on.
            if (width <= 0 || height <= 0) {
                Message decodeFailedMessage = Message.obtain(sc.decodeResultHandler, R.id.decode_failed);
                decodeFailedMessage.sendToTarget();
                return;
            }

            byte[] data = (byte[]) message.obj;

            // Only the first width*height bytes, the luminance plane of the YUV frame, are read.
            final PlanarYUVLuminanceSource source;
            // In portrait the luminance plane is transposed: pixel (x, y) moves to index x*height
            // + y, so columns become rows and width and height swap. With width 4 and height 2,
            // pixel (3, 1) stays at 7 while pixel (1, 0) moves from 1 to 2.
            if (sc.inPortrait) {
                final byte[] rotatedData = new byte[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        rotatedData[x * height + y] = data[x + y * width];
                    }
                }
                final int tmp = width;
                width = height;
                height = tmp;

                data = rotatedData;
                source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            } else {
                source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            }

            final BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            boolean tryHarder = false;
            com.google.zxing.Result rawResult = null;
            // tryHarder alternates starting at true, so the first pass decodes; a second pass,
            // reached only when nothing was found, flips it to false, skips decoding and ends the
            // loop.
            do {
                tryHarder = !tryHarder;
                try {
                    if (tryHarder) {
                        rawResult = this.multiFormatReader.decode(bitmap);
                    }
                } catch (ReaderException re) {
                    this.multiFormatReader.reset();
                } finally {
                    // The reader is reset after each pass so no state carries over to the next
                    // frame.
                    this.multiFormatReader.reset();
                }
            } while (rawResult == null && ScanCameraFragment.ALLOW_TRY_HARDER && tryHarder);

            boolean success = false;
            if (rawResult != null) {
                // The result message sent below answers this frame, so decode_failed is not sent.
                success = true;
                String barcode = rawResult.getText();

                // The barcode is announced before it is resolved, so progress and the beep come
                // first; messages sent to one handler from this thread arrive in the order sent.
                message = Message.obtain(sc.decodeResultHandler, R.id.intermediate_scan_result, barcode);
                message.sendToTarget();

                // Resolving runs here on the decode thread, off the main thread.
                T result = sc.resolveBarcodeObject(barcode, rawResult.getBarcodeFormat());
                String resultString = String.valueOf(result);
                Log.v(TAG, "Found valid barcode " + barcode + " => object " + resultString);
                if (result != null) {
                    // The object travels in a Bundle under EXTRA_OUT_OBJECT, with the raw zxing
                    // result as obj.
                    message = Message.obtain(sc.decodeResultHandler, R.id.decode_succeeded, rawResult);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(EXTRA_OUT_OBJECT, result);
                    message.setData(bundle);
                    message.sendToTarget();
                } else {

                    message = Message.obtain(sc.decodeResultHandler, R.id.return_scan_result, barcode);
                    message.sendToTarget();
                }
            }
            if (!success) {
                message = Message.obtain(sc.decodeResultHandler, R.id.decode_failed);
                message.sendToTarget();
            }
        }
    }

    /**
     * Handles decode outcomes on the main thread and drives the loop: each outcome clears
     * isAutoFocusing so autoFocusRunnable may start the next cycle. It holds the fragment weakly
     * and ignores messages when the fragment or its activity is gone, which also ends the loop.
     */
    private static class DecodeResultHandler<T extends Parcelable> extends Handler {

        private WeakReference<ScanCameraFragment<T>> ref;

        public DecodeResultHandler(ScanCameraFragment<T> f) {
            super();
            this.ref = new WeakReference<ScanCameraFragment<T>>(f);
        }

        @Override
        public void handleMessage(final Message aMessage) {
            final ScanCameraFragment<T> sc = this.ref.get();
            if (sc == null) {
                return;
            }
            final Activity activity = sc.getActivity();
            if (activity == null) {
                return;
            }

            boolean success = false;
            sc.isAutoFocusing = false;
            switch (aMessage.what) {
                case R.id.decode_failed:
                    break;
                case R.id.decode_succeeded:
                    sc.hideProgress();
                    T object = aMessage.getData().getParcelable(EXTRA_OUT_OBJECT);
                    sc.handleFoundObject(object);
                    success = true;
                    break;

                case R.id.return_scan_result:
                    sc.hideProgress();
                    sc.handleNonFoundObject((String) aMessage.obj);
                    break;
                case R.id.intermediate_scan_result:
                    String barcode = (String) aMessage.obj;
                    sc.showProgressForBarcode(barcode);
                    // Each read beeps and vibrates through a new BeepManager built for the
                    // activity.
                    BeepManager beepManager = new BeepManager(activity);
                    beepManager.playBeepSoundAndVibrate();
                    break;
                default:
                    Log.w(TAG, "Unknown message type: " + aMessage.what);
            }

            // decode_succeeded does not schedule another cycle, nor does intermediate_scan_result,
            // whose frame is still being resolved; every other message schedules one after
            // AUTO_FOCUS_DELAY_MS.
            if (!success && aMessage.what != R.id.intermediate_scan_result) {
                sc.rootView.postDelayed(sc.autoFocusRunnable, AUTO_FOCUS_DELAY_MS);
            }
        }
    }

    /**
     * Receives the camera from initCamera, or null when none could be opened; on the background
     * path it runs on the main thread from onPostExecute.
     */
    public static interface CameraOpenedCallback {

        void onCameraOpened(Camera camera);
    }
}
