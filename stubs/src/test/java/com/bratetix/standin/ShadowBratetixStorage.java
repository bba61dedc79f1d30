/*
 * Stand-in for the SDK's native storage engine (libBratetixMedia_CacheManager and the libraries it
 * loads), as a Robolectric shadow of BratetixStorage. native_initialize is the licence check: it
 * refuses every key.
 */
package com.bratetix.standin;

import com.bratetix.sdk.media.BratetixStorage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BratetixStorage.class)
public class ShadowBratetixStorage {
    private static final int LICENSE_REFUSED = -2103;

    @Implementation
    protected long native_initialize(Object context, String key, String expireDate, String packageName) {
        return LICENSE_REFUSED;
    }
}
