/*
 * Turns a barcode decoded by the camera scanning base class into a result for the host activity.
 * Each decoded string and its format are wrapped in a parcelable and put into the result intent
 * under a fixed extra key, and the activity then finishes with RESULT_OK. Progress display and
 * codes that yield no object do nothing here. Each resume also logs a screen-show tracking event.
 */
package com.fenvator.app.sharyshop.fragments.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvator.app.sharyshop.globals.TrackingConstants;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;
import com.google.zxing.BarcodeFormat;

/**
 * Barcode scanning fragment.
 *
 * @see com.google.zxing.BarcodeFormat
 * @see android.app.Activity#RESULT_OK
 * @see #EXTRA_OUTPUT_BARCODE
 */
public class ScanBarcodeCameraFragment extends ScanCameraFragment<ScanBarcodeCameraFragment.BarcodeParcelable> {

    /**
     * EXTRA that holds the scanned {@link BarcodeParcelable}.
     */
    public static final String EXTRA_OUTPUT_BARCODE = ScanBarcodeCameraFragment.class.getName() + ".output_barcode";

    /**
     * Shows nothing, so this screen gives no per-barcode progress feedback.
     */
    @Override
    synchronized void showProgressForBarcode(String barcode) {
        
    }

    @Override
    synchronized void hideProgress() {
        
    }

    @Override
    protected BarcodeParcelable resolveBarcodeObject(String barcode, BarcodeFormat barcodeFormat) {
        // The format is kept only as its name string, so the parcel carries two plain strings.
        return new BarcodeParcelable(barcode, barcodeFormat);
    }

    @Override
    public void handleFoundObject(BarcodeParcelable abstractBarcode) {
        Activity activity = getActivity();
        // When the fragment is detached, getActivity returns null and the scanned barcode is
        // dropped without any result.
        if (activity != null) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_OUTPUT_BARCODE, abstractBarcode);
            // The result must be set before finish, or the calling activity receives no barcode.
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    /**
     * Leaves the activity open with no result set.
     */
    @Override
    public void handleNonFoundObject(String codeId) {
    }


    /**
     * Parcelable holding a scanned barcode and its type.
     * Used to return scanning result to parent activity.
     */
    public static final class BarcodeParcelable implements Parcelable {

        /**
         * Barcode content.
         */
        public final String barcode;

        /**
         * Barcode's type.
         */
        public final String barcodeType;

        BarcodeParcelable(String barcode, BarcodeFormat barcodeFormat) {
            this.barcode = barcode;
            // A null format throws a NullPointerException here.
            barcodeType = barcodeFormat.getName();
        }

        @Override
        public int describeContents() {
            // Zero, because only strings are written and no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(barcode);
            dest.writeString(barcodeType);
        }

        /**
         * Reads barcode first and then the type, matching the write order in writeToParcel;
         * swapping them would swap the fields.
         */
        protected BarcodeParcelable(Parcel in) {
            barcode = in.readString();
            barcodeType = in.readString();
        }

        public static final Creator<BarcodeParcelable> CREATOR = new Creator<BarcodeParcelable>() {
            @Override
            public BarcodeParcelable[] newArray(int size) {
                return new BarcodeParcelable[size];
            }

            @Override
            public BarcodeParcelable createFromParcel(Parcel source) {
                return new BarcodeParcelable(source);
            }
        };
    }


    @Override
    public void onResume() {

        super.onResume();
        // Logged on every resume with value 1 and an empty label.
        EasyTracker.getTracker().trackEvent("screen",
                "show",
                TrackingConstants.ScreenEventCategory.EventShow.ScreenName.barcode_scanner,
                1L, "");
    }
}
