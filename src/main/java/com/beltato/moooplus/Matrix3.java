/*
 * A 3x3 transform stored row by row for 2D points. mapPoint and mapRect use only the top two rows;
 * the bottom row takes part only in concat. setScale and setTranslation overwrite single entries
 * instead of composing.
 */
package com.beltato.moooplus;

import android.graphics.PointF;
import android.graphics.RectF;

public class Matrix3 {

    public float m00, m01, m02;
    public float m10, m11, m12;
    public float m20, m21, m22;

    public Matrix3() {
        reset();
    }

    public PointF mapPoint(PointF point) {
        float x = m00 * point.x + m01 * point.y + m02;
        float y = m10 * point.x + m11 * point.y + m12;
        return new PointF(x, y);
    }

    public RectF mapRect(RectF rect) {
        float l = m00 * rect.left + m01 * rect.top   + m02;
        float t = m10 * rect.left + m11 * rect.top   + m12;
        // Only the top-left and bottom-right corners are mapped, so a negative scale gives left
        // greater than right.
        float r = m00 * (rect.left + rect.width()) + m01 * (rect.top + rect.height()) + m02;
        float b = m10 * (rect.left + rect.width()) + m11 * (rect.top + rect.height()) + m12;
        return new RectF(l, t, r, b);
    }

    public void reset() {
        m00 = 1; m01 = 0; m02 = 0;
        m10 = 0; m11 = 1; m12 = 0;
        m20 = 0; m21 = 0; m22 = 1;
    }

    public void setTranslation(float x, float y) {
        m02 = x;
        m12 = y;
    }

    /**
     * Computes m times this, so m applies after the current transform. With this a translation by
     * (10,0) and m a scale of 2, point (1,0) maps to (22,0).
     */
    public void concat(Matrix3 m) {
        float r00 = m.m00 * m00 + m.m01 * m10 + m.m02 * m20;
        float r01 = m.m00 * m01 + m.m01 * m11 + m.m02 * m21;
        float r02 = m.m00 * m02 + m.m01 * m12 + m.m02 * m22;

        float r10 = m.m10 * m00 + m.m11 * m10 + m.m12 * m20;
        float r11 = m.m10 * m01 + m.m11 * m11 + m.m12 * m21;
        float r12 = m.m10 * m02 + m.m11 * m12 + m.m12 * m22;

        float r20 = m.m20 * m00 + m.m21 * m10 + m.m22 * m20;
        float r21 = m.m20 * m01 + m.m21 * m11 + m.m22 * m21;
        float r22 = m.m20 * m02 + m.m21 * m12 + m.m22 * m22;

        m00 = r00; m01 = r01; m02 = r02;
        m10 = r10; m11 = r11; m12 = r12;
        m20 = r20; m21 = r21; m22 = r22;
    }

    /**
     * Leaves every other entry alone, so a translation set earlier is kept.
     */
    public void setScale(float x, float y) {
        m00 = x;
        m11 = y;
    }
}
