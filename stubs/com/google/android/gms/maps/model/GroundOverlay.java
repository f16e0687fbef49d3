// Stand-in for the Google Maps SDK's GroundOverlay: an image laid on the map between two corners.
package com.google.android.gms.maps.model;

public final class GroundOverlay {

    private final Runnable onRemove;
    private final BitmapDescriptor image;
    private final LatLngBounds bounds;
    private boolean visible = true;

    public GroundOverlay(GroundOverlayOptions options, Runnable onRemove) {
        this.onRemove = onRemove;
        this.image = options.image;
        this.bounds = options.bounds;
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public LatLngBounds getBounds() {
        return bounds;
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
