package com.fenvator.app.sharyshop.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks for whether the user is currently connected to the internet
 */
public class InternetAccessChecker {

	/**
	 * Determines if there is a record in the device that indicates WiFi available.
	 * 
	 * @param ctx - context to use for looking up systems service
	 * @return false if it couldn't be determined for certain or no WiFi record in device
	 */
	public static boolean isWiFiConnected(Context ctx) {
		boolean result=false;
		
		if (ctx!=null) {
			ConnectivityManager conMgr=(ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo=conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// isAvailable reports that the WiFi network could be used. It does not prove a
			// connection is established. A missing WiFi record gives false.
			if (netInfo!=null) result = netInfo.isAvailable();
		}
		
		return result;
	}
	
	/**
	 * Determines if the device is connected to the internet using any service
	 * @param ctx - context to use for looking up systems service
	 * @return true if connected, false if disconnected or it couldn't be determined 
	 */
	public static boolean isInternetConnected(Context ctx) {
		boolean result=false;
		
		if (ctx!=null) {
			ConnectivityManager conMgr=(ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network this is null, so the method returns false.
			NetworkInfo netInfo=conMgr.getActiveNetworkInfo();
			if (netInfo!=null) result=netInfo.isConnected();
		}
		
		return result;
	}
}
