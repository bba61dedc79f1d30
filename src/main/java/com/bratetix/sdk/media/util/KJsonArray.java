/*
 * Wraps an org.json array and returns its elements as KJsonObject wrappers.
 */
package com.bratetix.sdk.media.util;

import org.json.JSONArray;
import org.json.JSONException;

public class KJsonArray {

    private JSONArray jsonArray;

    public KJsonArray(JSONArray array){
        this.jsonArray = array;
    }
    /**
     * An index out of range or holding a non-object yields an empty KJsonObject instead of a
     * JSONException.
     */
    public KJsonObject getJSONObject(int index) {
        try {
            return new KJsonObject(jsonArray.getJSONObject(index));
        }
        catch (JSONException e){
            return new KJsonObject();
        }
    }
    public int length() {
        return jsonArray.length();
    }
}
