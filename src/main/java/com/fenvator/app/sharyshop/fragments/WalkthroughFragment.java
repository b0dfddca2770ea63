/*
 * Shows one walkthrough image, whose drawable resource id comes from the fragment arguments. If
 * the id is missing or zero, an error toast appears and the image is left unset.
 */
package com.fenvator.app.sharyshop.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenvator.app.sharyshop.R;

public class WalkthroughFragment extends Fragment {
	public static final String ARG_WALKTHROUGH_IMAGE_ID = WalkthroughFragment.class.getName() + ".walkthroug_image_id";

	private int imageId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Activity activity = getActivity();

		Bundle args = getArguments();

		if (args != null) {
			// 0 is the default when the key is absent, and it marks "no image" in both checks.
			imageId = args.getInt(ARG_WALKTHROUGH_IMAGE_ID, 0);
		}

		if (imageId == 0) {
			Toast.makeText(activity, R.string.err_could_not_read_image, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment_walkthrough, container, false);

		ImageView imgV = (ImageView) rootView.findViewById(R.id.imageView_item);

		// Skipped when the id is 0, so the layout's own image content stays.
		if (imageId != 0) {
			imgV.setImageResource(imageId);
		}

		return rootView;
	}
}
