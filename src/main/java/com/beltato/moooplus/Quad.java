/*
 * Four named corner points with a validity flag and an angle. The defaults form the unit square
 * with valid false, and bounds gives the axis-aligned box around all four corners.
 */
package com.beltato.moooplus;

import android.graphics.PointF;
import android.graphics.RectF;

public class Quad {

    public float       angle = 0;
    public boolean     valid = false;
    public PointF topLeft    = new PointF(  0,   0);
    public PointF bottomLeft = new PointF(  0,   1);
    public PointF topRight   = new PointF(  1,   0);
    public PointF bottomRight= new PointF(  1,   1);

    /**
     * For corners (2,5), (1,9), (7,4) and (6,8), the result is left 1, top 4, right 7, bottom 9.
     */
    public RectF bounds(){
        float x1 = topLeft.x;
        float y1 = topLeft.y;
        float x2 = x1;
        float y2 = y1;

        x1 = Math.min(x1, bottomLeft.x);
        y1 = Math.min(y1, bottomLeft.y);
        x2 = Math.max(x2, bottomLeft.x);
        y2 = Math.max(y2, bottomLeft.y);

        x1 = Math.min(x1, topRight.x);
        y1 = Math.min(y1, topRight.y);
        x2 = Math.max(x2, topRight.x);
        y2 = Math.max(y2, topRight.y);

        x1 = Math.min(x1, bottomRight.x);
        y1 = Math.min(y1, bottomRight.y);
        x2 = Math.max(x2, bottomRight.x);
        y2 = Math.max(y2, bottomRight.y);

        return new RectF(x1, y1, x2, y2);
    }
}
