/*
 * A titled point on the map at lat and lng; iconType may be null.
 */
package uk.co.lanbetro.core.modules.updater

class MagnusMarker(val title: String, val summary: String, val lat: Double, val lng: Double, val iconType: String?)
