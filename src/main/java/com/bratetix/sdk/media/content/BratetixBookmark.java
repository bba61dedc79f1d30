/*
 * Holds one bookmark: a level, an optional label, a title, a time in milliseconds and a thumbnail.
 * A static parser turns a JSON response into a list of bookmarks. The parser rejects responses
 * whose error field is nonzero and converts positions given in seconds to milliseconds. Setting
 * the level to NO_LEVEL also resets the time to -1, so level and time are linked through setLevel.
 */
package com.bratetix.sdk.media.content;

import android.graphics.Bitmap;

import com.bratetix.sdk.media.os.Parcel;
import com.bratetix.sdk.media.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BratetixBookmark implements Parcelable, Serializable {
	private final static String TAG = BratetixBookmark.class.getSimpleName ();

	public final static int NO_LEVEL = -1;
	public final static int USER_LEVEL = 0;
	public final static int PROVIDER_LEVEL = 1;
	public final static int MAX_BOOKMARK = 1000;
	
	/**
	 * The named constants give the expected values, but the parser stores whatever integer the
	 * kind field holds.
	 */
	private int mLevel;
	private String mLabel;
	private String mTitle;
	private int mTime;		// msec
	private Bitmap mThumbnail;
	
	public BratetixBookmark () {
		mLevel = USER_LEVEL;
	}

	/**
	 * Returns null when error is nonzero or when any required field is missing or has the wrong
	 * type, so callers must check for null; an empty bookmark_positions array yields an empty
	 * list.
	 */
	public static ArrayList<BratetixBookmark> getBookmarkInfo (String jsonString) {
		try {
			final JSONObject jsonObj = new JSONObject (jsonString);
			if (jsonObj.getInt ("error") != 0)
				return null;
			
			final JSONArray bookmarks = jsonObj.getJSONObject ("result").getJSONArray ("bookmark_positions");
			ArrayList<BratetixBookmark> info = new ArrayList<BratetixBookmark> ();
			for (int i = 0; i < bookmarks.length (); ++i) {
				BratetixBookmark bi = new BratetixBookmark ();
				// A bookmark without a kind field defaults to USER_LEVEL.
				if (bookmarks.getJSONObject (i).has ("kind")) {
					bi.setLevel (bookmarks.getJSONObject (i).getInt ("kind"));
				} else {
					bi.setLevel (USER_LEVEL);
				}
				
				if (bookmarks.getJSONObject (i).has ("label")) {
					bi.setLabel (bookmarks.getJSONObject (i).getString ("label"));
				}
				
				// value and position are required, so one entry lacking either throws and the
				// whole list is discarded.
				bi.mTitle = bookmarks.getJSONObject (i).getString ("value");
				// position arrives in seconds, e.g. 12 is stored as 12000 ms.
				bi.mTime = bookmarks.getJSONObject (i).getInt ("position") * 1000;
				info.add (bi);
			}
			
			return info;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public int getLevel () {
		return mLevel;
	}
	
	/**
	 * Setting NO_LEVEL also sets the time to -1; any other level leaves the time as it was.
	 */
	public void setLevel (int level) {
		mLevel = level;
		
		if (level == NO_LEVEL)
			mTime = NO_LEVEL;
	}
	
	public void setLabel (String label) {
		mLabel = label;
	}
	
	public String getLabel () {
		return mLabel;
	}
	
	public void setTitle (String title) {
		mTitle = title;
	}
	
	public String getTitle () {
		return mTitle;
	}
	
	public void setTime (int time) {
		mTime = time;
	}
	
	public int getTime () {
		return mTime;
	}

	public void setThumbnail (Bitmap bm) {
		mThumbnail = bm;
	}
	
	public Bitmap getThumbnail () {
		return mThumbnail;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
	}

}
