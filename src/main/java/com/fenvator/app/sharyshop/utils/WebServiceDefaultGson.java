/*
 * Holds two shared Gson instances for web-service JSON. Both map field names to lower case with
 * underscores (imageUrl becomes image_url) and handle Date and Calendar through the DateUtils
 * Unix-epoch adapters. GSON serializes only fields marked @Expose, while GSON_NO_EXCLUDE does not
 * filter by @Expose.
 */
package com.fenvator.app.sharyshop.utils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Calendar;
import java.util.Date;

public class WebServiceDefaultGson {

	private WebServiceDefaultGson() {
	}

	public static final Gson GSON = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
			.excludeFieldsWithoutExposeAnnotation()
			.registerTypeAdapter(Date.class,
					DateUtils.GSON_DATE_ADAPTER_UNIXEPOCH)
			.registerTypeAdapter(Calendar.class,
					DateUtils.GSON_CALENDAR_ADAPTER_UNIXEPOCH).create();

	public static final Gson GSON_NO_EXCLUDE = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
			.registerTypeAdapter(Date.class,
					DateUtils.GSON_DATE_ADAPTER_UNIXEPOCH)
			.registerTypeAdapter(Calendar.class,
					DateUtils.GSON_CALENDAR_ADAPTER_UNIXEPOCH).create();

}
