package com.scanner.core;

import com.google.zxing.ResultPoint;

/** A point found by the QR decoder, in camera-frame pixels: zxing's ResultPoint under the name PointMapper takes. */
public class ScanPoint extends ResultPoint {

    public ScanPoint(float x, float y) {
        super(x, y);
    }
}
