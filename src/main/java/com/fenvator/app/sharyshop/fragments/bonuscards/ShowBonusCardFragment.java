/*
 * Shows one loyalty card full-screen in landscape so its barcode can be scanned. onCreate reads
 * the BonusCard from the fragment arguments and locks the orientation. onCreateView then draws the
 * barcode: a zxing-generated bitmap for QR codes, or CouponBarcodeView for other formats. Any
 * failure shows a toast and pops the fragment. While resumed, the window is forced to full
 * brightness, and onPause restores the previous value. The edit button passes the same card to an
 * edit dialog on large layouts, or to an edit activity otherwise.
 */
package com.fenvator.app.sharyshop.fragments.bonuscards;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvator.app.sharyshop.EditBonusCardActivity;
import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.data.bonuscards.BonusCard;
import com.fenvator.app.sharyshop.globals.TrackingConstants;
import com.fenvator.app.sharyshop.ui.CouponBarcodeView;
import com.fenvator.app.sharyshop.utils.Utils;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.UnsupportedEncodingException;

public class ShowBonusCardFragment extends Fragment implements View.OnClickListener {
	static final String TAG = ShowBonusCardFragment.class.getSimpleName();
	
	/**
	 * Argument key whose value must be a Parcelable BonusCard; without it onCreate reports an
	 * error and pops the fragment.
	 */
	public static final String ARG_BONUS_CARD = ShowBonusCardFragment.class.getName() + ".bonus_card";
	BonusCard bonusCard;
	/**
	 * Brightness saved in onResume and restored in onPause; it stays null until the first resume,
	 * so onPause skips restoring before then.
	 */
	private Float oldBrightness;
	/**
	 * Read from the large_layout bool resource; onClick uses it to pick the dialog or the activity
	 * for editing.
	 */
	private boolean mIsLargeLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();

		mIsLargeLayout = getResources().getBoolean(R.bool.large_layout);
		
		// get our parameter
		Bundle args = getArguments();
		if (args != null) {
			bonusCard = args.getParcelable(ARG_BONUS_CARD);
		}
		
		// some checks
		if (bonusCard == null) {
			EasyTracker.getTracker().trackErrorEvent("loyalty_card_list", "entry", TrackingConstants.BonusCardListEventCategory.EventEntry.Label.error, 1, "no bonus card argument");
			Toast.makeText(activity, R.string.err_internal_error_please_try_again, Toast.LENGTH_SHORT).show();
			Log.e(TAG, "Missing bonus card");
			// popBackStack is asynchronous, so onCreateView still runs afterwards with a null card
			// and takes its no-barcode branch.
			getFragmentManager().popBackStack();
		}
		else {
			// lock screen orientation to landscape
			if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final Activity activity = getActivity();
		View rootView = inflater.inflate(R.layout.fragment_show_bonus_card, container, false);
		
		rootView.findViewById(R.id.button_edit).setOnClickListener(this);
		
		TextView tvTitle = (TextView) rootView.findViewById(R.id.textView_header);
		if (bonusCard != null) {
			// A null or empty name leaves the layout's default header text in place.
			if (!Utils.isNullOrEmpty(bonusCard.name))
				tvTitle.setText(bonusCard.name);
		}
		
		// set barcode
		if ((bonusCard != null) && (bonusCard.barcode != null)) {
			CouponBarcodeView cbv = (CouponBarcodeView) rootView.findViewById(R.id.barcodeView_bonus_card);
			// if QR code
			if (BarcodeFormat.QR_CODE.getName().equals(bonusCard.barcodeType)) {
				if (!setQrBarcode(activity, rootView)) {
					Toast.makeText(activity, R.string.err_failed_encoding_bonus_card, Toast.LENGTH_SHORT).show();
					getFragmentManager().popBackStack();
				}
			}
			else {
				// 1D code
				try {
					// A false return means the content was rejected for that type, while a thrown
					// exception counts as an encoding failure; each case gets its own message.
					if (!cbv.setBarcodeString(bonusCard.barcode, bonusCard.barcodeType)) {
						Toast.makeText(activity, R.string.err_invalid_bonus_card, Toast.LENGTH_SHORT).show();
						getFragmentManager().popBackStack();
					}
				}
				catch(Exception e) {
					Toast.makeText(activity, R.string.err_failed_encoding_bonus_card, Toast.LENGTH_SHORT).show();
					getFragmentManager().popBackStack();
				}
			}
		}
		else {
			Log.e(TAG, "No barcode type in bonus card: " + bonusCard);
			Toast.makeText(activity, R.string.err_invalid_bonus_card, Toast.LENGTH_SHORT).show();
			getFragmentManager().popBackStack();
		}
		
		return rootView;
	}
	/**
	 * Encodes the card's barcode into a square bitmap for imageView_qr_code. Returns true only
	 * once the bitmap is set; encoding errors are logged and give false.
	 */
	private boolean setQrBarcode(final Activity activity, View rootView) {
		boolean ret = false;
		
		try {
			ImageView imgQrCode = (ImageView) rootView.findViewById(R.id.imageView_qr_code);

			QRCodeWriter writer = new QRCodeWriter();
            // Edge length in pixels, halved on each out-of-memory retry over at most five tries:
            // 512, 256, 128, 64, 32.
            int size = 512;
            Bitmap bmp = null;
            for (int myTry = 0; myTry < 5; ++myTry) {
                try {
                    // ISO-8859-1 gives one byte per character. Characters outside it are replaced
                    // by '?'. Without hints, zxing encodes the text in ISO-8859-1 as well.
                    BitMatrix bm = writer.encode (new String (bonusCard.barcode.getBytes ("ISO-8859-1"), "ISO-8859-1"), BarcodeFormat.QR_CODE, size, size, null);
                    // RGB_565 uses two bytes per pixel, so the first try needs 512 × 512 × 2 =
                    // 524,288 bytes.
                    bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
                    for (int x = 0; x < size; ++x)
                        for (int y = 0; y < size; ++y)
                            bmp.setPixel(x, y, bm.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                    break; // success
                } catch (OutOfMemoryError e) {
                    // A logical shift halves the positive size, for example 512 becomes 256.
                    size = size>>>1; // try again with halved size
                }
            }
            // bmp is still null only when all five attempts ran out of memory.
            if (bmp == null)
                return false; // even the smallest size can't be stored, just give up

            // CENTER_INSIDE keeps the square aspect and only scales the image down to fit, never
            // up.
            imgQrCode.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imgQrCode.setImageBitmap(bmp);
            ret = true;
		}
		catch(UnsupportedEncodingException e) {
			Log.e(TAG, "Failed getting ISO-8859-1 encoding", e);
		}
		catch(WriterException e) {
			Log.e(TAG, "Failed encoding QR bonus card " + bonusCard, e);
		}
		
		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// track it
		EasyTracker.getTracker().trackEvent("screen",
				"show",
				TrackingConstants.ScreenEventCategory.EventShow.ScreenName.loyalty_card,
				1, "card", bonusCard);
		
		// set brightness to bright
		Activity activity = getActivity();
		if (activity != null) {
			WindowManager.LayoutParams windowParams = activity.getWindow().getAttributes();
			// Saved before the override; a negative value means the window follows the system
			// setting, and onPause writes that value back.
			oldBrightness = windowParams.screenBrightness;
			// 1 is the maximum window brightness, which makes the barcode easier to scan.
			windowParams.screenBrightness = 1;
			activity.getWindow().setAttributes(windowParams);
		}
	}
	
	@Override
	public void onPause() {
		// reset brightness
		Activity activity = getActivity();
		// Skips restoring when onResume never ran with an activity.
		if (activity != null && oldBrightness != null) {
			WindowManager.LayoutParams windowParams = activity.getWindow().getAttributes();
			windowParams.screenBrightness = oldBrightness;
			activity.getWindow().setAttributes(windowParams);
		}
		
		super.onPause();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button_edit:{
			// The dialog is shown through this fragment's manager; otherwise a separate activity
			// gets the card as an extra.
			if (mIsLargeLayout) {
				Bundle args = new Bundle();
				args.putParcelable(EditBonusCardDialogFragment.ARG_BONUS_CARD, bonusCard);

				EditBonusCardDialogFragment editDialog = new EditBonusCardDialogFragment();
				editDialog.setArguments(args);
				editDialog.show(getFragmentManager(), "edit");				
			}
			
			else {
				Intent intent = new Intent(v.getContext(), EditBonusCardActivity.class);
				intent.putExtra(EditBonusCardActivity.EXTRA_BONUS_CARD, bonusCard);
				startActivity(intent);
			}
			}
			break;
		default:
			break;
		}
	}
}
