// Stand-in for the Google Maps SDK's CameraUpdateFactory, working in Web Mercator with 256 dp tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private static final double TILE_SIZE = 256;
    private static final float MAX_ZOOM = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int w, int h, float density) {
                return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int w, int h, float density) {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        });
    }

    /** Fits the bounds into the map's own size, less the padding in px on every side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        // Before the map has been laid out, the SDK throws IllegalStateException for this update,
        // but here a zero view size only moves the centre.
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int w, int h, float density) {
                return fit(bounds, w, h, padding, density, current);
            }
        });
    }

    /** Fits the bounds into a width by height px area, less the padding in px on every side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int w, int h, float density) {
                return fit(bounds, width, height, padding, density, current);
            }
        });
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density, CameraPosition current) {
        double west = x(bounds.southwest.longitude);
        double east = x(bounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = y(bounds.northeast.latitude);
        double south = y(bounds.southwest.latitude);
        double centreX = (west + east) / 2;
        double centreY = (north + south) / 2;
        LatLng target = new LatLng(latitude(centreY), centreX * 360 - 180);

        float availableWidth = (width - 2 * padding) / density;
        float availableHeight = (height - 2 * padding) / density;
        if (availableWidth <= 0 || availableHeight <= 0) {
            // No size to fit into: only the centre changes.
            return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
        }
        double zoomX = east > west ? log2(availableWidth / ((east - west) * TILE_SIZE)) : MAX_ZOOM;
        double zoomY = south > north ? log2(availableHeight / ((south - north) * TILE_SIZE)) : MAX_ZOOM;
        float zoom = (float) Math.min(MAX_ZOOM, Math.min(zoomX, zoomY));
        // The SDK's bounds updates give tilt and bearing 0, but this stub keeps the current ones.
        return new CameraPosition(target, zoom, current.tilt, current.bearing);
    }

    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
