// Stand-in for the Google Maps SDK's Marker: a pin the GoogleMap stand-in keeps until removed.
package com.google.android.gms.maps.model;

/**
 * The SDK's Marker can change its position, alpha and z-index after it is added, but here they are
 * fixed.
 */
public final class Marker {

    private final Runnable onRemove;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final float alpha;
    private final float zIndex;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options, Runnable onRemove) {
        this.onRemove = onRemove;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.alpha = options.alpha;
        this.zIndex = options.zIndex;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getAlpha() {
        return alpha;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void remove() {
        onRemove.run();
    }
}
