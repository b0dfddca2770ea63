/*
 * Fills a navigation drawer list with six fixed entries, pairing each string resource with the
 * icon at the same index in a second array. The count, item label and item id all come from the
 * text array. getView reuses a recycled row when its tag holds a holder, otherwise inflates a new
 * row and caches its views in the tag, then sets the text and icon for the position.
 */
package com.fenvator.app.sharyshop.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvator.app.sharyshop.R;

public class NavigationListItemAdapter extends BaseAdapter
{
	/**
	 * Must keep the same length and order as itemImageIds, since getView indexes both with one
	 * position.
	 */
	private static final int[] itemTextIds = new int[] {
		R.string.navigation_item_shopping_list,
		R.string.navigation_item_categories,
		R.string.navigation_item_bonus_cards,
		R.string.navigation_item_friends,
		R.string.navigation_item_profile,
		R.string.navigation_item_info
	};
	private static final int[] itemImageIds = new int[] {
		R.drawable.ic_menu_grocery_list,
		R.drawable.ic_menu_main_categories,
		R.drawable.ic_menu_fidelity_card,
		R.drawable.ic_menu_friends,
		R.drawable.ic_menu_profile,
		R.drawable.ic_menu_info
	};
	
	private final Context context;
	
	public NavigationListItemAdapter(Context context)
	{
		this.context = context;
	}
	
	@Override
	public int getCount()
	{
		return itemTextIds.length;
	}
	
	@Override
	public String getItem(int position)
	{
		return context.getString(itemTextIds[position]);
	}
	
	@Override
	public long getItemId(int position)
	{
		// The string resource id doubles as the item id, which keeps ids stable and lets
		// hasStableIds return true.
		return itemTextIds[position];
	}
	
	@Override
	public boolean hasStableIds()
	{
		return true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView != null) {
			// A recycled view whose tag holds no holder falls through to a fresh inflate below.
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (holder == null) {
			convertView = LayoutInflater.from(context)
					.inflate(R.layout.navigation_drawer_item, parent, false);

			holder = new ViewHolder();
			convertView.setTag(holder);
			
			holder.tv = (TextView) convertView.findViewById(R.id.textView_item);
			holder.img = (ImageView) convertView.findViewById(R.id.imageView_item);
		}
		
		// Passing the int id makes setText load the string resource rather than show the number.
		holder.tv.setText(itemTextIds[position]);
		holder.img.setImageResource(itemImageIds[position]);	
		return convertView;
	}
	
	static class ViewHolder
	{
		TextView tv;
		ImageView img;
	}
}
