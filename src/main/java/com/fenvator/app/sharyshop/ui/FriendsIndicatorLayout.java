package com.fenvator.app.sharyshop.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.data.users.User;
import com.fenvator.app.sharyshop.utils.UserImageCache;
import com.fenvator.app.sharyshop.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * FrameLayout showing up to maxShown images of friends, aligned to the box's left or right edge
 * or centered.
 */
public class FriendsIndicatorLayout extends FrameLayout {
	/**
	 * Alignment values come from the align XML attribute or setImageAlign. Values other than these
	 * three are ignored by the setter.
	 */
	public static final int IMAGE_ALIGN_LEFT = 0;
	public static final int IMAGE_ALIGN_RIGHT = 1;
	public static final int IMAGE_ALIGN_CENTER = 2;
	private int mMaxUsersShown = 4;
	private int mImageAlign;

	/**
	 * Color used to shade pressed imageviews
	 */
	private int mTouchOverlayColor = 0x7f000000;

	private float mNormalBorderWidth = 0;
	private int mNormalBorderColor = 0x7f000000;
	private float mSelectedBorderWidth = 16;
	private int mSelectedBorderColor = 0xffff0000;

	private List<User> users;
	private List<Long> userIds;

	private Long selectedUserId;

	final Drawable defaultImage;

	private RoundHighlightedImageView[] imgViews;
	private final UserImageCache userImageCache;

	public FriendsIndicatorLayout(Context context) {
		super(context);
		defaultImage = context.getResources().getDrawable(R.drawable.default_user);
		userImageCache = isInEditMode() ? null : UserImageCache.getInstance(context);
	}

	public FriendsIndicatorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		defaultImage = context.getResources().getDrawable(R.drawable.default_user);
		userImageCache = isInEditMode() ? null : UserImageCache.getInstance(context);
		initAttrs(context, attrs);
	}

	public FriendsIndicatorLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		defaultImage = context.getResources().getDrawable(R.drawable.default_user);
		userImageCache = isInEditMode() ? null : UserImageCache.getInstance(context);
		initAttrs(context, attrs);
	}

	/**
	 * Called during constructors to read attributes passed as XML
	 */
	private void initAttrs(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray roundHighlightedViewAttrs = 
					context.obtainStyledAttributes(attrs, R.styleable.RoundHighlightedImageView);

			mTouchOverlayColor = roundHighlightedViewAttrs.getColor(R.styleable.RoundHighlightedImageView_highlightOverlayColor,
					mTouchOverlayColor);
			mNormalBorderWidth = roundHighlightedViewAttrs.getDimension(R.styleable.RoundHighlightedImageView_normalBorderWidth,
					mNormalBorderWidth);
			mNormalBorderColor = roundHighlightedViewAttrs.getColor(R.styleable.RoundHighlightedImageView_normalStrokeColor,
					mNormalBorderColor);
			mSelectedBorderWidth = roundHighlightedViewAttrs.getDimension(R.styleable.RoundHighlightedImageView_selectedBorderWidth,
					mSelectedBorderWidth);
			mSelectedBorderColor = roundHighlightedViewAttrs.getColor(R.styleable.RoundHighlightedImageView_selectedStrokeColor,
					mSelectedBorderColor);

			roundHighlightedViewAttrs.recycle();

			TypedArray friendsIndicatorAttrs = 
					context.obtainStyledAttributes(attrs, R.styleable.FriendsIndicatorLayout);

			mMaxUsersShown = friendsIndicatorAttrs.getInteger(R.styleable.FriendsIndicatorLayout_maxUsersShown, mMaxUsersShown);
			// Right is the default only when attributes are given. The one-argument constructor
			// leaves the value at 0, which is left.
			mImageAlign = friendsIndicatorAttrs.getInt(R.styleable.FriendsIndicatorLayout_usersAlign, IMAGE_ALIGN_RIGHT);

			friendsIndicatorAttrs.recycle();
		}
	}

	public int getMaxUsersShown() {
		return mMaxUsersShown;
	}

	public void setMaxUsersShown(int maxUsersShown) {
		this.mMaxUsersShown = maxUsersShown;
		// The views were made for the old maximum, so they are made again for the new one.
		List<User> shownUsers = users;
		users = null;
		setUsers(shownUsers);
		// Sizes and margins are set in onMeasure, so a new layout is needed.
		requestLayout();
	}

	public int getImageAlign() {
		return mImageAlign;
	}

	public void setImageAlign(int mImageAlign) {
		if (mImageAlign != this.mImageAlign) {
			switch (mImageAlign) {
			case IMAGE_ALIGN_LEFT:
			case IMAGE_ALIGN_RIGHT:
			case IMAGE_ALIGN_CENTER:
				this.mImageAlign = mImageAlign;
				requestLayout();
				break;
			default:
				break;
			}
		}
	}

	public Long getSelectedUserId() {
		return selectedUserId;
	}

	public void setSelectedUserId(Long selectedUserId) {
		// Callers select again after each setUsers, and a new list needs the selected user moved
		// into the shown slots again, so only a selection that stays empty is skipped.
		if ((this.selectedUserId != null) || (selectedUserId != null)) {
			this.selectedUserId = selectedUserId;

			if ((selectedUserId != null) && (users != null)) {
				// The list is copied so the caller's list is not reordered.
				List<User> reordered = new ArrayList<User>(users); // shallow copy
				int idx = 0;
				for (User user: reordered) {
					if ((user != null) && (user.profileId == selectedUserId)) {
						// move the selected user into the last shown slot
						if (idx >= mMaxUsersShown) {
							User displaced = reordered.set(mMaxUsersShown - 1, user);
							reordered.set(idx, displaced);
						}
						break;
					}
					idx++;
				}
				// A new order makes the views again, so each shows the picture of its user.
				setUsers(reordered);
			}

			// The selected state is set in onMeasure, so a new layout is needed.
			requestLayout();
		}
	}

	/**
	 * Friends list.
	 */
	public List<User> getUsers() {
		return users;
	}

	/**
	 * Ids of the friends list.
	 */
	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUsers(List<User> users) {
		if (!Utils.nullSafeEquals(this.users, users)) {

			// The equality check skips a list that compares equal, so an unchanged list keeps its
			// views and loads.
			setPadding(0,0,0,0);

			this.users = users;
			removeAllViews();

			if (users != null) {
				userIds = new ArrayList<Long>(users.size());
				for (User user: users)
					userIds.add(user.profileId);

				int n = Math.min(users.size(), mMaxUsersShown);
				// Views are filled in reverse: imgViews[i] shows users[n-1-i]. With right
				// alignment, imgViews[0] sits at the right edge, so the list reads left to right.
				imgViews = new RoundHighlightedImageView[n];

				for (int i = 0; i < n; i++) {
					imgViews[i] = new RoundHighlightedImageView(getContext());
					imgViews[i].setTouchOverlayColor(mTouchOverlayColor);
					imgViews[i].setNormalBorderWidth(mNormalBorderWidth);
					imgViews[i].setNormalBorderColor(mNormalBorderColor);
					imgViews[i].setSelectedBorderWidth(mSelectedBorderWidth);
					imgViews[i].setSelectedBorderColor(mSelectedBorderColor);

					FrameLayout.LayoutParams lp = 
							new LayoutParams(0, 0);
					imgViews[i].setLayoutParams(lp);
					addView(imgViews[i], lp);

					int idx = (n - 1 - i);
					User user = users.get(idx);
					userImageCache.loadImage(user, imgViews[i], defaultImage);
				}
			} else {
				userIds = null;
				imgViews = new RoundHighlightedImageView[0];
			}
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if ((users != null) && (imgViews != null)) {
			int n = Math.min(users.size(), mMaxUsersShown);

			int h = getMeasuredHeight();
			// Without a measured height (unsized images in a wrap_content box) the fixed image size
			// from resources is used.
			if (h <= 0) h = getContext().getResources().getDimensionPixelOffset(R.dimen.bonus_card_friend_image_size);

			// The gap spreads all mMaxUsersShown slots over the width, even if fewer users exist.
			// For example, width 400, h 80 and 4 slots give (400 − 320) / 3 = 26. If the width is
			// less than the slots need, the gap is negative and images overlap.
			int gap = mMaxUsersShown <= 1 ? 0 : (getMeasuredWidth() - mMaxUsersShown * h) / (mMaxUsersShown - 1);

			int shift = 0;
			if (mImageAlign == IMAGE_ALIGN_CENTER) {
				// Centering reuses right gravity plus half of the empty slots' width. For example,
				// 2 users in 4 slots give (2 × 106) / 2 = 106.
				shift = (mMaxUsersShown - n) * (h + gap) / 2;
			}

			for (int i = 0; i < n; i++) {
				int idx = (n - 1 - i);
				User user = users.get(idx);
				imgViews[i].setSelected((selectedUserId != null) && (user.profileId == selectedUserId));

				FrameLayout.LayoutParams lp = 
						(FrameLayout.LayoutParams) imgViews[i].getLayoutParams();

				lp.width = h;
				lp.height = h;

				if (mImageAlign == IMAGE_ALIGN_LEFT) {
					lp.gravity = Gravity.LEFT;
					lp.leftMargin = (h + gap) * i;
					lp.rightMargin = 0;
					lp.bottomMargin = 0;
					lp.topMargin = 0;
				} else {
					lp.gravity = Gravity.RIGHT;			
					lp.rightMargin = (h + gap) * i + shift;
					lp.leftMargin = 0;
					lp.bottomMargin = 0;
					lp.topMargin = 0;
				}
			}
			// The images were measured above with their old sizes, so they are measured again.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}


}
