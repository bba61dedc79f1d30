/*
 * Static helpers with no shared state except the preference entry holding the player id. They
 * cover hex hashes and HMAC of UTF-8 text, a phone/tablet split taken from the screen layout, and
 * making, deleting and naming folders under a root path. getPlayerIdSha1 and getPlayerIdMd5 hash
 * the same stored id, so both stay stable for an install.
 */
package com.bratetix.sdk.media.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers shared by the SDK: hashes, the player id, the device type and the folders of content
 * that is not the SDK's own.
 */
public class Utils {
    /**
     * Preference file and key under which getPlayerId keeps the id; changing either makes every
     * install create a new id.
     */
    private static final String PREFERENCES = "com.bratetix.sdk.media";
    private static final String KEY_PLAYER_ID = "player_id";

    public enum DEVICE_TYPE {
        DEVICE_PHONE, DEVICE_TABLET
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String makeMD5(String value) {
        return digest("MD5", value);
    }

    /**
     * Lower-case hex of HMAC-SHA256 of data with key.
     */
    public static String generateHmacSHA256(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // Key and data are both taken as UTF-8 bytes; any failure, including a null key or
            // null data, is rethrown as IllegalStateException.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A large or extra-large screen layout counts as a tablet.
     */
    public static DEVICE_TYPE getDeviceType(Context context) {
        // Masking keeps only the size bits. Small, normal, large and xlarge are increasing
        // constants, so the comparison sends large and xlarge to tablet and an undefined size to
        // phone.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? DEVICE_TYPE.DEVICE_TABLET : DEVICE_TYPE.DEVICE_PHONE;
    }

    /**
     * A random id made on first use and kept in the app's preferences.
     */
    public static synchronized String getPlayerId(Context context) {
        // The method is synchronized so two first calls cannot each create and store a different
        // id; commit writes the id before it is returned.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String playerId = preferences.getString(KEY_PLAYER_ID, null);
        if (playerId == null) {
            playerId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_PLAYER_ID, playerId).commit();
        }
        return playerId;
    }

    public static String getPlayerIdSha1(Context context) {
        return digest("SHA-1", getPlayerId(context));
    }

    public static String getPlayerIdMd5(Context context) {
        return makeMD5(getPlayerId(context));
    }

    /**
     * True when the folder exists or was made.
     */
    public static boolean makeDirectory(String path) {
        File dir = new File(path);
        // An existing folder returns true without calling mkdirs; a plain file at the path gives
        // false.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static void deleteDirectory(String path) {
        delete(new File(path));
    }

    /**
     * The three paths build the nobratetix tree under rootPath: for root /r and key k, the
     * no-media folder is /r/nobratetix/nomedia/k.
     */
    public static String getNoBratetixStreamPath(String rootPath) {
        return rootPath + "/nobratetix/stream";
    }

    public static String getNoBratetixDownloadMediaPath(String rootPath) {
        return rootPath + "/nobratetix/media";
    }

    public static String getNoBratetixDownloadNoMediaPath(String rootPath, String mediaContentKey) {
        return rootPath + "/nobratetix/nomedia/" + mediaContentKey;
    }

    /**
     * Deletes depth-first, because a folder must be empty before it can be deleted. listFiles
     * returns null for a plain file or a missing path, which ends the recursion. Failed deletes
     * are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static String digest(String algorithm, String value) {
        try {
            return toHex(MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a byte prints two digits even for negative values, so -1 gives ff and 10
            // gives 0a; the hex string is always twice the byte count.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
