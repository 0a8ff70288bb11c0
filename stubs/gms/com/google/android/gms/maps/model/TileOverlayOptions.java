// Stand-in for Google Play services: settings for a tile overlay.
package com.google.android.gms.maps.model;

/**
 * Transparency is stored unchecked; Play services rejects values outside 0 to 1.
 */
public final class TileOverlayOptions {
    private float zIndex;
    private float transparency;
    private UrlTileProvider tileProvider;

    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public float getZIndex() {
        return zIndex;
    }

    public TileOverlayOptions transparency(float transparency) {
        this.transparency = transparency;
        return this;
    }

    public TileOverlayOptions tileProvider(UrlTileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
