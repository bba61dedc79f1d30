/*
 * Declares the contract for objects that flatten themselves into a Parcel and are rebuilt by a
 * Creator, which may also be given a ClassLoader.
 */
package com.bratetix.sdk.media.os;

public interface Parcelable {
    int PARCELABLE_WRITE_RETURN_VALUE = 1;
    int CONTENTS_FILE_DESCRIPTOR = 1;

    int describeContents();

    void writeToParcel(Parcel dest, int flags);

    public interface ClassLoaderCreator<T> extends Creator<T> {
        T createFromParcel(Parcel source, ClassLoader loader);
    }

    public interface Creator<T> {
        T createFromParcel(Parcel source);

        T[] newArray(int size);
    }
}
