package com.a.orientation;

/** How the camera preview is shown on screen; PointMapper maps decoder points for each. */
public enum Orientation {
    PORTRAIT, LANDSCAPE
}
