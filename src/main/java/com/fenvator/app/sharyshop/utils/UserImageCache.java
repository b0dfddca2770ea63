/*
 * Provides one shared image cache for users, taking each user's imageUrl as the image address and
 * passing ImageCache a limit of 10 * 1024 * 1024, two hours (7,200,000 ms) for existing entries
 * and one hour for non-existing ones. getInstance keeps only the application context.
 */
package com.fenvator.app.sharyshop.utils;

import android.content.Context;

import com.fenvator.app.sharyshop.data.users.User;

public class UserImageCache extends ImageCache<User> {

	static final int MAX_CACHE_SIZE = 10 * 1024 * 1024;
	private static UserImageCache theInstance;

	static final long EXISTING_CACHE_EXPIRATION_MILLIS = 1000 * 60 * 60 * 2L;
	static final long NON_EXISTING_CACHE_EXPIRATION_MILLIS = 1000 * 60 * 60L;

	protected UserImageCache(Context context) {
		super(context, MAX_CACHE_SIZE, "user_img",
				EXISTING_CACHE_EXPIRATION_MILLIS,
				NON_EXISTING_CACHE_EXPIRATION_MILLIS, null, ".png", 2);
	}

	public static synchronized UserImageCache getInstance(Context context) {
		if (theInstance == null) {
			theInstance = new UserImageCache(context.getApplicationContext());
		}
		return theInstance;
	}

	@Override
	protected String getImageUrl(User item) {
		return item.imageUrl;
	}

}
