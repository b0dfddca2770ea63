/*
 * Keeps an access token string and its expiry date, and stores it in the app's default
 * SharedPreferences as Gson JSON under one key. loadFromPreferences reads that JSON back into an
 * AccessToken, and saveToPreferences writes the current object over it. The constructor moves the
 * expiry date earlier by a fixed margin.
 */
package com.fenvator.app.sharyshop.data.users;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenvator.app.sharyshop.globals.Constants;
import com.fenvator.app.sharyshop.globals.PreferenceConstants;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * Class for the access token.
 */
public class AccessToken {
		//-------------------------------//
		// Functions for SharedPreferences
		//-------------------------------//
		
		public static AccessToken loadFromPreferences(Context context) {
			AccessToken accessToken = null;
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing entry gives null, and so does a parse failure after it is logged, so
			// callers must handle a null token.
			String accessTokenJson = preferences.getString(PreferenceConstants.PREF_ACCESS_TOKEN, null);

			if (accessTokenJson != null) {
				// Create JSON object from Shared Preferences
				try {
					Gson gson = new Gson();
					accessToken = gson.fromJson(accessTokenJson, AccessToken.class);
				}
				catch (Exception ex) {
					Log.e(AccessToken.class.getSimpleName(), "Failed parsing access token", ex);
				}
			}	
			
			return accessToken;
		}
		
		public boolean saveToPreferences(Context context) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			
			Gson gson = new Gson();			
			// Every save replaces the previous JSON under the same key, and commit writes
			// synchronously, returning whether the write succeeded.
			editor.putString(PreferenceConstants.PREF_ACCESS_TOKEN, gson.toJson(this));
			
			return editor.commit();
		}
		
		
		//----------------------//
		// Actual class members
		//----------------------//
		
		@Expose
		public final String token;
		@Expose
		public final Date expiryDate;
		
		/**
		 * expiryDate must not be null, because getTime would throw. For example, with a margin of
		 * 60000 ms, an expiry of 12:00:00 is stored as 11:59:00.
		 */
		AccessToken(String token, Date expiryDate) {
			this.token = token;
			
			// Reduce expiry date to minimize risk of expired token
			this.expiryDate = new Date(expiryDate.getTime() - Constants.EXPIRE_ACCESS_TOKEN_EARLY_MILLIS);
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "AccessToken [token=" + this.token
						+ ", expiryDate=" + this.expiryDate + "]";
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Both fields are mixed null-safely, matching equals, which compares the same two
			// fields.
			result = prime
					* result
					+ ((this.expiryDate == null) ? 0 : this.expiryDate.hashCode());
			result = prime * result
					+ ((this.token == null) ? 0 : this.token.hashCode());
			return result;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// The classes must match exactly, so an instance of a subclass never equals an
			// AccessToken.
			if (getClass() != obj.getClass())
				return false;
			AccessToken other = (AccessToken) obj;
			if (this.expiryDate == null) {
				if (other.expiryDate != null)
					return false;
			} else if (!this.expiryDate.equals(other.expiryDate))
				return false;
			if (this.token == null) {
				if (other.token != null)
					return false;
			} else if (!this.token.equals(other.token))
				return false;
			return true;
		}
	}
