/*
 * Integer constants 0 to 4 that name how content is scaled or placed in the player view.
 */
package com.bratetix.sdk.media;

public class BratetixPlayerContentMode {
    public final static int ScaleAspectFit = 0;
    public final static int ScaleAspectFill = 1;
    public final static int ScaleAspectFillStretch = 2;
    public final static int ScaleCenter = 3;
    public final static int ScaleZoom = 4;
}
