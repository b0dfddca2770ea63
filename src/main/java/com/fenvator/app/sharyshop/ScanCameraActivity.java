/*
 * Hosts a barcode-scanning camera fragment and, each time the screen resumes, asks it to open the
 * camera, closing the screen with a toast when no camera comes back.
 */
package com.fenvator.app.sharyshop;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.widget.Toast;

import com.fenvator.app.sharyshop.fragments.scan.ScanBarcodeCameraFragment;
import com.fenvator.app.sharyshop.fragments.scan.ScanCameraFragment;
import com.fenvator.app.sharyshop.utils.tracking.TrackedActionBarActivity;

/**
 * An activity that shows a camera preview. Really just a camera container activity, as most of its
 * functionality comes from the embedded {@link ScanCameraFragment}.
 */
public class ScanCameraActivity extends TrackedActionBarActivity {
    public static final String EXTRA_TITLE_ID = ScanCameraActivity.class.getName() + ".title_id";
    private static final String FRAGMENT_TAG = ScanCameraActivity.class.getName() + ".scan_camera_fragment";

    /**
     * Set in onCreate, either to the fragment restored under FRAGMENT_TAG or to a new one;
     * onResume relies on it being non-null.
     */
    ScanCameraFragment<?> scanCameraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        FragmentManager fragMgr = getSupportFragmentManager();
        // Looking the fragment up by tag first lets a recreated activity reuse the fragment the
        // fragment manager restored instead of adding a second one.
        scanCameraFragment = (ScanCameraFragment<?>) fragMgr.findFragmentByTag(FRAGMENT_TAG);
        if (scanCameraFragment == null) {
            scanCameraFragment = new ScanBarcodeCameraFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_root, scanCameraFragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so the camera is requested again whenever the
        // screen comes back to the foreground.
        scanCameraFragment.initCamera(new ScanCameraFragment.CameraOpenedCallback() {
            @Override
            public void onCameraOpened(Camera camera) {
                // A null camera is the only case handled here; a non-null one needs nothing more
                // from this activity.
                if (camera == null) {
                    Toast.makeText(ScanCameraActivity.this, R.string.err_no_camera_found, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }
}
