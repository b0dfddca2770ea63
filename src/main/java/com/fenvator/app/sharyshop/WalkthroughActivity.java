/*
 * Shows a swipeable walkthrough with one WalkthroughFragment per image from the walkthrough_images
 * resource array and a circle page indicator. A single tap on the pager moves to the next page.
 * The Next button fades in only on the last page. Pressing Next records the current walkthrough
 * version in the default shared preferences, opens MainActivity and closes this screen.
 * setupWalkthroughImages must run before the adapter is set, because getCount and getItem read the
 * array it fills.
 */
package com.fenvator.app.sharyshop;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.fenvator.app.sharyshop.fragments.WalkthroughFragment;
import com.fenvator.app.sharyshop.globals.Constants;
import com.fenvator.app.sharyshop.globals.PreferenceConstants;
import com.fenvator.app.sharyshop.globals.TrackingConstants;
import com.fenvator.app.sharyshop.utils.Utils;
import com.fenvator.app.sharyshop.utils.tracking.EasyTracker;
import com.fenvator.app.sharyshop.utils.tracking.TrackedActionBarActivity;
import com.viewpagerindicator.CirclePageIndicator;

public class WalkthroughActivity extends TrackedActionBarActivity implements View.OnClickListener {

  static final String TAG = WalkthroughActivity.class.getSimpleName();
  
  /**
   * Empty until setupWalkthroughImages fills it, so the pager reports zero pages before that.
   */
  int[] walkthroughImages = new int[0];

  ViewPager viewPager;
  CirclePageIndicator pageIndicator;
  Button nextButton;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    EasyTracker.getTracker().trackEvent(
        "screen",
        "show",
        TrackingConstants.ScreenEventCategory.EventShow.ScreenName.walkthrough,
        1L, "version", Constants.CURRENT_WALKTHROUGH_VERSION);
    
    setContentView(R.layout.activity_walkthrough);
    // Fills walkthroughImages before the adapter below reads its length.
    setupWalkthroughImages();

    viewPager = (ViewPager) findViewById(R.id.pager);
    pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
    nextButton = (Button) findViewById(R.id.button_next);

    //a single tap on the pager is handled like a click on it
    viewPager.setOnTouchListener(new View.OnTouchListener() {
      GestureDetectorCompat tapDetector;
      {
        GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
          @Override
          public boolean onSingleTapConfirmed(MotionEvent e) {
            viewPager.playSoundEffect(SoundEffectConstants.CLICK);
            onClick(viewPager);
            return true;
          }
        };
        tapDetector = new GestureDetectorCompat(WalkthroughActivity.this, listener);
      }

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // When the detector returns true, the pager's own touch handling is skipped for that
        // event.
        return tapDetector.onTouchEvent(event);
      }
    });

    nextButton.setOnClickListener(this);
    // Registered on the indicator, which is bound to the pager at the end of onCreate.
    pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }
      @Override
      public void onPageScrollStateChanged(int state) {
      }
      @Override
      public void onPageSelected(int position) {
        // Hidden unless the position is the last index; with 4 images, only position 3 shows the
        // button.
        int newVis = View.INVISIBLE;
        if (viewPager == null || viewPager.getAdapter() == null) {
          nextButton.setVisibility(View.INVISIBLE);
        } else {
          if (position == viewPager.getAdapter().getCount()-1) {
            newVis = View.VISIBLE;
          }
          // The fade runs only when visibility actually changes, so moving between middle pages
          // starts no animation.
          if (nextButton.getVisibility() != newVis) {
            Animation anim;
            if (newVis == View.VISIBLE) {
              anim = AnimationUtils.loadAnimation(WalkthroughActivity.this, R.anim.abc_fade_in);
            } else {
              anim = AnimationUtils.loadAnimation(WalkthroughActivity.this, R.anim.abc_fade_out);
            }
            nextButton.startAnimation(anim);
            nextButton.setVisibility(newVis);
          }
        }
      }
    });

    viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
      @Override
      public int getCount() {
        return walkthroughImages.length;
      }

      @Override
      public Fragment getItem(final int position) {
        Bundle args = new Bundle();

        // A position outside the array gets image id 0 instead of throwing.
        int imageId = 0;
        if (position >= 0 && position < walkthroughImages.length) {
          imageId = walkthroughImages[position];
        }
        args.putInt(WalkthroughFragment.ARG_WALKTHROUGH_IMAGE_ID, imageId);
        WalkthroughFragment f = new WalkthroughFragment();
        f.setArguments(args);
        return f;
      }

    });
    pageIndicator.setViewPager(viewPager);
  }

  private void setupWalkthroughImages() {
    TypedArray ta = getResources().obtainTypedArray(R.array.walkthrough_images);
    walkthroughImages = new int[ta.length()];
    for (int taIdx = 0; taIdx < ta.length(); taIdx++) {
      TypedValue tv = ta.peekValue(taIdx);
      // Each entry's resource id is read without resolving the resource itself.
      walkthroughImages[taIdx] = tv.resourceId;
    }
    // The TypedArray is recycled as soon as the ids are copied out.
    ta.recycle();
  }
  
  @SuppressLint("CommitPrefEdits") @Override
  public void onClick(final View v) {
    switch (v.getId()) {
      case R.id.pager:
        if (viewPager != null && viewPager.getAdapter() != null) {
          // Moves one page forward; a tap on the last page does nothing, leaving Next as the only
          // way on.
          int next = viewPager.getCurrentItem() + 1;
          if (next < viewPager.getAdapter().getCount()) {
            viewPager.setCurrentItem(next);
          }
        }
        break;
      case R.id.button_next:
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        //remember which walkthrough version has been seen
        editor.putInt(PreferenceConstants.PREF_SEEN_WALKTHROUGH_VERSION, Constants.CURRENT_WALKTHROUGH_VERSION);
        // The version is stored before MainActivity starts.
        Utils.applyEditor(editor);

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the walkthrough from the back stack, so Back from MainActivity does
        // not return to it.
        finish();
        break;
      default:
    }
  }
}
