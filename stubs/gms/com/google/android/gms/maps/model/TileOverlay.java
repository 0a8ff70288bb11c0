// Stand-in for Google Play services: a tile overlay on a map, keeping its options and visibility.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final TileOverlayOptions options;
    private boolean visible = true;
    private int cacheClears;

    public TileOverlay(TileOverlayOptions options) {
        this.options = options;
    }

    public void clearTileCache() {
        cacheClears++;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
