/*
 * Stand-in for the SDK's native session library (libBratetixMedia_Session and the libraries it
 * loads), as a Robolectric shadow of MediaSessionManager.
 */
package com.bratetix.standin;

import org.robolectric.annotation.Implements;

@Implements(className = "com.bratetix.sdk.media.MediaSessionManager")
public class ShadowMediaSessionManager {
}
