/*
 * Callbacks for bookmark results: a fetched list or a fetch error code, plus update and delete
 * outcomes, each flagged as offline or not.
 */
package com.bratetix.sdk.media;

import com.bratetix.sdk.media.content.BratetixBookmark;

import java.util.List;

public interface BratetixPlayerBookmarkListener {
	public void onBookmark(List<BratetixBookmark> bookmarks, boolean offline);

	public void onGetBookmarkError(int error_code);

	public void onBookmarkUpdated(int error_code, boolean offline);

	public void onBookmarkDeleted(int error_code, boolean offline);
}
