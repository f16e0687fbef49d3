// Stand-in for the Estimote SDK's Proximity: how near a beacon is.
package com.estimote.coresdk.observation.utils;

public enum Proximity {
    UNKNOWN,
    IMMEDIATE,
    NEAR,
    FAR
}
