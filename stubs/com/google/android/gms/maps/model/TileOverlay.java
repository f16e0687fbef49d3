// Stand-in for the Google Maps SDK's TileOverlay: a tile layer the GoogleMap stand-in keeps.
package com.google.android.gms.maps.model;

public final class TileOverlay {

    private final Runnable onRemove;
    private final TileProvider tileProvider;
    private boolean visible = true;

    public TileOverlay(TileOverlayOptions options, Runnable onRemove) {
        this.onRemove = onRemove;
        this.tileProvider = options.tileProvider;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        onRemove.run();
    }
}
