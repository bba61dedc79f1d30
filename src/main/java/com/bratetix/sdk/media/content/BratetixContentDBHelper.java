/*
 * Keeps a per-user store of content metadata in one SQLite table, keyed by the user id joined with
 * the media content key, with each record's JSON text in a single column. insert stores a trimmed
 * copy of a server response. set rewrites a stored record with a content object's download and
 * playback state, and get and getJsonString read a record back. list returns every record whose
 * key starts with the user id. set reads the stored JSON and updates an existing row, so a record
 * must be inserted before set can change it.
 */
package com.bratetix.sdk.media.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.doverunner.widevine.model.ContentData;
import com.doverunner.widevine.model.DrmConfigration;
import com.doverunner.widevine.sdk.DrWvSDK;
import com.bratetix.sdk.media.util.Log;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class BratetixContentDBHelper extends SQLiteOpenHelper {
	private final String TAG = BratetixContentDBHelper.class.getSimpleName();

	private static final String DB_NAME = "ext_manage.db";
	private final String TABLE_NAME = "contents";
	private static final int DB_VERSION = 1;

	/**
	 * Created on the first getInstance call and reused afterwards; the context from that first
	 * call is the one the helper keeps.
	 */
	private static BratetixContentDBHelper mInstance = null;
	private Context mContext = null;

	public static BratetixContentDBHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new BratetixContentDBHelper(context);
		}

		return mInstance;
	}

	private BratetixContentDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// mck is the primary key, so a second insert for the same user and content key is refused
		// by SQLite; db.insert then returns -1, which insert does not check, and the row keeps its
		// old JSON.
		String sql = "Create Table " + TABLE_NAME + " (mck text primary key, "
				+ "info_json text)";

		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	public void insert(final String clientUserId, String mediaContentKey,
			JSONObject jobj) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();

		JSONObject json = null;
		try {
			// clone
			json = new JSONObject(jobj.toString());
			// The removals run in order inside one try: if any object along a path is missing, the
			// exception skips the remaining removals, but the partly trimmed copy is still stored.
			json.getJSONObject("result").remove("version");
			json.getJSONObject("result").getJSONObject("common")
					.getJSONObject("apis").remove("capture");
			json.getJSONObject("result").getJSONObject("common")
					.remove("mobile");
			json.getJSONObject("result").remove("html5player");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// json is still null only if the copy itself could not be parsed, and an empty object is
		// then stored.
		if (json == null) {
			json = new JSONObject();
		}
		// The key is the plain concatenation of both strings, e.g. user 'u1' and content key 'k9'
		// give 'u1k9'; list depends on this prefix form.
		values.put("mck", clientUserId + mediaContentKey);
		values.put("info_json", json.toString());
		db.insert(TABLE_NAME, null, values);
	}

	public void delete(final String clientUserId, String mediaContentKey) {
		SQLiteDatabase db = getWritableDatabase();

		db.delete(TABLE_NAME, "mck=?", new String[] { clientUserId
				+ mediaContentKey });
	}

	/**
	 * Reads the stored record, patches the first item's file and attr objects in place, then
	 * writes the whole JSON back; JSON errors are only logged and leave the row unchanged.
	 */
	public void set(final String clientUserId, BratetixContent content) {
		try {
			JSONObject json = new JSONObject(getJsonString(clientUserId,
					content.getMediaContentKey()));
			JSONObject item = json.getJSONObject("result").getJSONArray(
					"items").getJSONObject(0);
			JSONObject attr = item.getJSONObject("attr");

			item.getJSONObject("file").put("local_media_url",
					content.getLocalMediaUrl());

			attr.put("download_percent", content.getDownloadPercent());
			attr.put("receive_size", content.getReceivingSize());
			attr.put("file_size", content.getFileSize());
			attr.put("is_completed", content.isCompleted());

			// play_at is kept in seconds, e.g. a playtime of 95000 ms is stored as 95.
			attr.put("play_at", content.getPlaytime() / 1000);

			// expiration_info is created when absent, so the expired flag can always be written
			// into it.
			if (attr.has("expiration_info") == false) {
				attr.put("expiration_info", new JSONObject());
			}

			attr.getJSONObject("expiration_info").put("expired",
					content.isContentExpirated());

			SQLiteDatabase db = getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("info_json", json.toString());

			// update changes only an existing row; when no row matches, nothing is written.
			db.update(TABLE_NAME, values, "mck=?",
					new String[] { clientUserId + content.getMediaContentKey() });
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the given content from the stored JSON; when no row matches, content is left as it
	 * was.
	 */
	public void get(final String clientUserId, String mediaContentKey,
			BratetixContent content) {
		final String jsonString = getJsonString(clientUserId, mediaContentKey);
		if (jsonString != null)
			content.setByJson(jsonString);
	}

	/**
	 * Returns null when no row matches; because mck is the primary key, at most one row can match.
	 */
	public String getJsonString(final String clientUserId,
			String mediaContentKey) {
		String jsonString = null;

		SQLiteDatabase db = getReadableDatabase();
		String[] cols = { "info_json" };
		String strCols = "mck=?";
		String[] arrCols = { clientUserId + mediaContentKey };
		Cursor cursor = db.query(TABLE_NAME, cols, strCols, arrCols, null,
				null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToNext();
			jsonString = cursor.getString(0);
		}

		cursor.close();
		return jsonString;
	}

	/**
	 * Matching uses LIKE with the user id followed by '%', so every key starting with the id is
	 * returned. SQLite's LIKE ignores ASCII case by default, and any '%' or '_' inside the id also
	 * acts as a wildcard.
	 */
	public Vector<BratetixContent> list(final String clientUserId) {

		SQLiteDatabase db = getReadableDatabase();
		String[] cols = { "info_json" };
		String strCols = "mck LIKE ?";
		String[] arrCols = { clientUserId + "%" };
		Cursor cursor = db.query(TABLE_NAME, cols, strCols, arrCols, null,
				null, null);
		Vector<BratetixContent> content_list = new Vector<BratetixContent>();

		int CNT = cursor.getCount();
		for (int i = 0; i < CNT; ++i) {
			cursor.moveToNext();
			BratetixContent content = new BratetixContent();
			String jsonString = cursor.getString(0);
			Log.d(TAG, "list >>> " + jsonString);
			content.setByJson(jsonString);

			content_list.add(content);

			// For each record, a DRM SDK object is built from the content's file key, media URL,
			// site id and license token, and its download state is logged with the title and
			// content key.
			ContentData contentData = new ContentData(
					content.getUploadFileKey(), content.getMediaUrl(), null,
					new DrmConfigration(content.getCencSiteId(),
							content.getLicenseToken()), null, null);

			DrWvSDK wvSDK = DrWvSDK.createWvSDK(mContext, contentData);
			Log.d(TAG, String.format(
					"MultiDRM Content title '%s' mck '%s' State '%s'",
					content.getSubCourse(), content.getMediaContentKey(),
					wvSDK.getDownloadState().toString()));
		}

		cursor.close();
		return content_list;
	}
}
