package com.fenvator.app.sharyshop.data.usage;

/**
 * One tracked event as it is sent to the usage server. FenvatorTracker fills it from a row of its
 * event table and serializes every field, in snake_case.
 */
public class TransportUsageItem {

	/**
	 * Time of the event, in Unix seconds.
	 */
	public long date;

	public String location;

	public String installationId;

	/**
	 * The app's version name.
	 */
	public String version;

	public String category;

	public String action;

	public String label;

	public long value;

	/**
	 * Extra event data, as JSON or as a URL-encoded stack trace.
	 */
	public String data;
}
