/*
 * Packs ints, longs, byte arrays and strings into a byte array that grows as needed. It reads them
 * back in the order they were written, once the position is moved back with setDataPosition.
 * Writes and reads share one position, and mDataSize, the furthest point ever written, bounds
 * every read. Values use ByteBuffer's default big-endian order.
 */
package com.bratetix.sdk.media.os;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The SDK's own parcel: a growable byte buffer that is written and read in the same order. Byte
 * arrays and strings are stored as a length, -1 for null, then the bytes. Reading past the written
 * data throws IndexOutOfBoundsException.
 */
public final class Parcel {
    /**
     * Starting capacity; recycle keeps the grown array, so a reused parcel does not reallocate.
     */
    private byte[] mData = new byte[64];
    /**
     * High-water mark of writes: moving the position back and writing again never shrinks it.
     */
    private int mDataSize;
    private int mDataPosition;

    private Parcel() {
    }

    public static Parcel obtain() {
        return new Parcel();
    }

    /**
     * Empties the parcel.
     */
    public void recycle() {
        mDataSize = 0;
        mDataPosition = 0;
    }

    public void setDataPosition(int pos) {
        mDataPosition = pos;
    }

    public void writeInt(int val) {
        grow(4).putInt(val);
    }

    public void writeLong(long val) {
        grow(8).putLong(val);
    }

    public void writeByteArray(byte[] b) {
        if (b == null) {
            writeInt(-1);
            return;
        }
        writeInt(b.length);
        grow(b.length).put(b);
    }

    public void writeString(String val) {
        writeByteArray(val == null ? null : val.getBytes(StandardCharsets.UTF_8));
    }

    public int readInt() {
        return take(4).getInt();
    }

    public long readLong() {
        return take(8).getLong();
    }

    public byte[] createByteArray() {
        int length = readInt();
        // A length of -1, as writeByteArray stores for null, gives null; any other negative length
        // is also read as null.
        if (length < 0) {
            return null;
        }
        byte[] b = new byte[length];
        take(length).get(b);
        return b;
    }

    public String readString() {
        byte[] b = createByteArray();
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Reads a count, then that many items through the creator.
     */
    public <T> ArrayList<T> createTypedArrayList(Parcelable.Creator<T> c) {
        // A zero or negative count gives an empty list.
        int count = readInt();
        ArrayList<T> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(c.createFromParcel(this));
        }
        return list;
    }

    private ByteBuffer grow(int length) {
        if (mDataPosition + length > mData.length) {
            // Grows to twice the capacity, or to exactly the size needed if that is more: capacity
            // 64 at position 62 with a writeInt needs 66 and becomes 128.
            mData = Arrays.copyOf(mData, Math.max(mData.length * 2, mDataPosition + length));
        }
        ByteBuffer buffer = ByteBuffer.wrap(mData, mDataPosition, length);
        mDataPosition += length;
        mDataSize = Math.max(mDataSize, mDataPosition);
        return buffer;
    }

    private ByteBuffer take(int length) {
        // Checks against mDataSize rather than the array length, so spare bytes in a grown array
        // are never read; a negative position set by setDataPosition also throws here.
        if (mDataPosition < 0 || mDataPosition + length > mDataSize) {
            throw new IndexOutOfBoundsException("read of " + length + " bytes at " + mDataPosition + " of " + mDataSize);
        }
        ByteBuffer buffer = ByteBuffer.wrap(mData, mDataPosition, length);
        mDataPosition += length;
        return buffer;
    }
}
