// Stand-in for Google Play services: a tile overlay on a map, keeping its options and visibility.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final TileOverlayOptions options;
    // the overlays of the map it was added to
    private final List<TileOverlay> map;
    private boolean visible = true;
    private int cacheClears;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> map) {
        this.options = options;
        this.map = map;
    }

    public void remove() {
        map.remove(this);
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
