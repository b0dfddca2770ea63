/*
 * Shows a list of users two to a row and lets each one be toggled between selected and unselected
 * by a click. getCount and getItem pair up consecutive entries of the friends list. getView builds
 * or reuses a horizontal row and fills each half through getFriendView. A ViewHolder is attached
 * to each cell as both its tag and its click listener. The selection map keyed by profileId is
 * shared: it is written by setSelectedFriends, loadState, and every holder's setSelected, and read
 * back by getFriendView and saveState.
 */
package com.fenvator.app.sharyshop.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.data.users.User;
import com.fenvator.app.sharyshop.globals.ImageConstants;
import com.fenvator.app.sharyshop.utils.SparseLongBooleanArray;
import com.fenvator.app.sharyshop.utils.UserImageCache;
import com.fenvator.app.sharyshop.utils.Utils;

import java.util.ArrayList;

/**
 * Adapter showing friends two per row, each of which can be selected or deselected by a click.
 */
public class EditItemFriendsAdapter extends BaseAdapter {
    public static final int LEFT_CHILD_POS = 0;
    public static final int RIGHT_CHILD_POS = 1;

    public static final int DEFAULT_IMAGE_ID = R.drawable.default_user;

    private final Context context;
    private final UserImageCache userImageCache;
    private final Drawable defaultUserDrawable;
    protected LayoutInflater inflater;

    ArrayList<User> friends;
    /**
     * Keyed by user profileId; ViewHolder.setSelected deletes unselected ids, so entries normally
     * map to true.
     */
    SparseLongBooleanArray selectedFriends;


    public EditItemFriendsAdapter(Context context) {
        super();
        this.context = context;
        this.userImageCache = UserImageCache.getInstance(context);
        defaultUserDrawable = context.getResources().getDrawable(DEFAULT_IMAGE_ID);
        selectedFriends = new SparseLongBooleanArray(0);
    }

    public Context getContext() {
        return context;
    }

    public ArrayList<User> getFriends() {
        return friends;
    }

    public void setFriends(ArrayList<User> newFriends) {
        this.friends = newFriends;
        notifyDataSetChanged();
    }

    public SparseLongBooleanArray getSelectedFriends() {
        return selectedFriends;
    }

    public void setSelectedFriends(SparseLongBooleanArray selectedFriends) {
        // A null argument becomes an empty map, so getFriendView and the holders never see a null
        // map.
        this.selectedFriends = (selectedFriends == null ? new SparseLongBooleanArray(0) : selectedFriends);
        notifyDataSetChanged();
    }

    /**
     * Stores the friends list and the ids of the selected friends in the bundle.
     */
    public void saveState(Bundle outState) {
        String me = getClass().getName();
        outState.putParcelableArrayList(me + ".friends", friends);

        // Sized for the worst case, then trimmed. For example, 3 entries with one false value fill
        // 2 slots, and the array is copied down to length 2.
        long[] selIds = new long[selectedFriends.size()];
        int selIdsLen = 0;
        for (int i = 0; i < selectedFriends.size(); i++) {
            if (selectedFriends.valueAt(i)) {
                selIds[selIdsLen++] = selectedFriends.keyAt(i);
            }
        }
        if (selIdsLen < selectedFriends.size())
            selIds = Utils.copyOfRange(selIds, 0, selIdsLen);
        outState.putLongArray(me + ".selected_friends", selIds);
    }

    /**
     * Restores the friends list and the selected friends stored by saveState.
     */
    public void loadState(Bundle inState) {
        String me = getClass().getName();
        friends = inState.getParcelableArrayList(me + ".friends");
        // Expects the array written by saveState; if the key is absent this is null and reading
        // its length throws.
        long[] selFriendIDs = inState.getLongArray(me + ".selected_friends");
        selectedFriends = new SparseLongBooleanArray(selFriendIDs.length);
        for (int i = 0; i < selFriendIDs.length; i++) {
            selectedFriends.append(selFriendIDs[i], true);
        }
    }

    @Override
    public int getCount() {
        if (friends == null) {
            return 0;
        }
        // Rounds up to whole rows: 5 friends become 6, and shifting right once gives 3 rows.
        int nc = friends.size();
        if ((nc & 1) != 0) {
            ++nc;
        }
        return nc >>> 1;
    }

    @Override
    public Pair<User, User> getItem(int position) {
        if (this.friends == null) {
            return null;
        }
        // Row index times two gives the left friend's index. For row 2 of 5 friends, left is index
        // 4 and index 5 is past the end, so right is null.
        position = position << 1;
        User leftFriend = friends.get(position);
        User rightFriend;
        if (position + 1 < friends.size()) {
            rightFriend = friends.get(position + 1);
        } else {
            rightFriend = null;
        }
        return new Pair<>(leftFriend, rightFriend);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, not user ids.
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows as a whole are not clickable; taps reach only the click listeners set on each cell
        // by getFriendView.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout twoElemLayout;
        if (convertView instanceof LinearLayout) {
            twoElemLayout = (LinearLayout) convertView;
        } else {
            twoElemLayout = new LinearLayout(context);
            AbsListView.LayoutParams p = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            twoElemLayout.setLayoutParams(p);
            twoElemLayout.setOrientation(LinearLayout.HORIZONTAL);
        }

        Pair<User, User> friends = getItem(position);
        // The tag holds the pair bound last. getItem builds a new Pair on every call, so this
        // reference test passes whenever a pair is fetched.
        if (friends != twoElemLayout.getTag()) {
            twoElemLayout.setTag(friends);
            LinearLayout.LayoutParams lp;

            // On a freshly created row there is no child yet, so child1 is null and getFriendView
            // inflates a new cell.
            View child1 = twoElemLayout.getChildAt(LEFT_CHILD_POS);
            View newChild1 = getFriendView(friends.first, child1, true);
            if (newChild1 != child1) {
                if (twoElemLayout.getChildCount() > LEFT_CHILD_POS)
                    twoElemLayout.removeViewAt(LEFT_CHILD_POS);
                // Zero width with weight 1 makes both cells share the row width equally.
                lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                twoElemLayout.addView(newChild1, LEFT_CHILD_POS, lp);
            }

            // A missing right friend is filled with the left user, so the cell still has content
            // and keeps its width before being hidden below.
            User nonNullFriend2 = friends.second == null ? friends.first : friends.second;
            View child2 = twoElemLayout.getChildAt(RIGHT_CHILD_POS);
            View newChild2 = getFriendView(nonNullFriend2, child2, false);
            if (newChild2 != child2) {
                if (twoElemLayout.getChildCount() > RIGHT_CHILD_POS)
                    twoElemLayout.removeViewAt(RIGHT_CHILD_POS);
                lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                twoElemLayout.addView(newChild2, RIGHT_CHILD_POS, lp);
            }

            if (friends.second == null) {
                // INVISIBLE rather than GONE keeps the empty half's space, so a lone left cell
                // stays half the row wide.
                newChild2.setVisibility(View.INVISIBLE);
            } else {
                newChild2.setVisibility(View.VISIBLE);
            }
        }
        return twoElemLayout;
    }

    protected void ensureInflater() {
        // Created lazily on the first inflate and then kept for all later cells.
        if (inflater == null) inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private View getFriendView(User user, View convertView, boolean firstGird) {
        ViewHolder holder = null;

        if (convertView != null) {
            // A view without a holder tag is treated like no view and replaced by a fresh inflate.
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder == null) {
            ensureInflater();
            convertView = inflater.inflate(R.layout.item_share_with_friend, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            // The holder doubles as the click listener, so a click toggles whichever user the cell
            // currently shows.
            convertView.setOnClickListener(holder);
            holder.imgViewUser = (ImageView) convertView.findViewById(R.id.imageView_user);
            holder.textViewUser = (TextView) convertView.findViewById(R.id.textView_user_name);
        }

        User oldUser = holder.user;
        holder.user = user;

        // Binding passes the stored state back through setSelected, which rewrites the map entry
        // and restyles the cell for its new user.
        holder.setSelected(selectedFriends.get(user.profileId));

        // The picture is reloaded only when the cell switches users. Clearing it first stops the
        // previous user's image from showing while the cache loads.
        if ((oldUser == null) || (oldUser.profileId != user.profileId)) {
            holder.imgViewUser.setImageDrawable(null);
            userImageCache.loadImage(user, holder.imgViewUser, defaultUserDrawable);
        }
        holder.textViewUser.setText(user.name);

        return convertView;
    }

    class ViewHolder implements View.OnClickListener {
        ImageView imgViewUser;
        TextView textViewUser;
        User user;

        /**
         * Updates both the shared selection map and the look of the cell, so the selection can be
         * saved or read without touching the views.
         */
        public void setSelected(boolean isSelected){
            if (isSelected) {
                selectedFriends.put(user.profileId, true);
            } else {
                selectedFriends.delete(user.profileId);
            }

            imgViewUser.setSelected(isSelected);
            textViewUser.setSelected(isSelected);

            if (!isSelected) {
                // All colors converted to shade of gray
                ColorMatrix colMat=new ColorMatrix();
                colMat.setSaturation(0);

                // Alpha is scaled to 0.6 and the R, G and B offsets are raised by 10 to keep a clear view.
                float[] arr= colMat.getArray();
                arr[18]= ImageConstants.DISABLED_ALPHA_FACTOR;
                arr[4] += ImageConstants.DISABLED_BRIGHTNESS;
                arr[9] += ImageConstants.DISABLED_BRIGHTNESS;
                arr[14] += ImageConstants.DISABLED_BRIGHTNESS;
                colMat.set(arr);

                imgViewUser.setColorFilter(new ColorMatrixColorFilter(colMat));
                ColorStateList csl = textViewUser.getTextColors();
                // 153 is 0.6 times 255, matching the dimmed image.
                textViewUser.setTextColor(csl.withAlpha(153));
            } else {
                imgViewUser.setColorFilter(null);
                ColorStateList csl = textViewUser.getTextColors();
                textViewUser.setTextColor(csl.withAlpha(255));
            }
        }

        public boolean isSelected() {
            // Reads the state from the image view's selected flag rather than from the map; the
            // two agree because setSelected writes both.
            return imgViewUser.isSelected();
        }

        @Override
        public void onClick(View v) {
            setSelected(! isSelected());
        }
    }
}
