/*
 * Wraps org.json's JSONObject so callers avoid checked exceptions: every getter and put turns a
 * JSONException into an IllegalArgumentException that keeps the message and cause. Nested objects
 * and arrays come back wrapped around the inner org.json instances rather than copies, so a change
 * made through a child shows up in the parent's toString.
 */
package com.bratetix.sdk.media.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Wraps JSONObject without checked exceptions: a missing key or a wrong type throws
 * IllegalArgumentException. getJSONObject wraps the same inner object, so a put through it changes
 * the parent.
 */
public class KJsonObject {

    /**
     * Shared by reference with getOrigin and with any object passed to the constructor; no copy is
     * made.
     */
    private JSONObject jsonObject;

    public KJsonObject() {
        this.jsonObject = new JSONObject();
    }

    public KJsonObject(String json) {
        try {
            this.jsonObject = new JSONObject(json);
        }
        catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Wraps the given object itself; a null is not checked here and throws NullPointerException on
     * first use.
     */
    public KJsonObject(JSONObject object) {
        this.jsonObject = object;
    }

    public String getString(String name) {
        try {
            return jsonObject.getString(name);
        }
        catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public int getInt(String name) {
        try {
            return jsonObject.getInt(name);
        }
        catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public boolean getBoolean(String name) {
        try {
            return jsonObject.getBoolean(name);
        }
        catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Succeeds only when the value is a JSON object; a missing key or a string that merely
     * contains JSON both throw IllegalArgumentException.
     */
    public KJsonObject getJSONObject(String name) {
        try {
            return new KJsonObject(jsonObject.getJSONObject(name));
        }
        catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public KJsonArray getJSONArray(String name) {
        try {
            return new KJsonArray(jsonObject.getJSONArray(name));
        }
        catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public boolean has(String name) {
        return jsonObject.has(name);
    }

    /**
     * True both for a missing key and for a key mapped to JSON null.
     */
    public boolean isNull(String name) {
        return jsonObject.isNull(name);
    }

    public Iterator<String> keys() {
        return jsonObject.keys();
    }

    public int length() {
        return jsonObject.length();
    }

    /**
     * org.json rejects NaN and infinite numbers, which surfaces here as IllegalArgumentException;
     * a null value removes the key.
     */
    public void put(String name, Object value) {
        try {
            jsonObject.put(name, value);
        }
        catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public JSONObject getOrigin() {
        return jsonObject;
    }

    @Override
    public String toString() {
        return jsonObject.toString();
    }
}
