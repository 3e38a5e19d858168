/*
 * Converts scanner result points from sensor coordinates into a frame of a different size, rotated
 * to match the screen orientation and mirrored when asked. Any orientation other than the two
 * handled gives null.
 */
package com.a.orientation;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.zxing.ResultPoint;

public class PointMapper 
{
	public PointF[] mapPoints(ResultPoint[] scanPoints, boolean mirror, Orientation orientation, Point frameSize, Point sensorSize) {
		PointF[] points = new PointF[scanPoints.length];
		
		int index = 0;
		for (ResultPoint mark : scanPoints) {
			points[index] = mapPoint(mark, mirror, orientation, frameSize, sensorSize);
			index += 1;
		}
		
		return points;
	}
    
    public PointF mapPoint(ResultPoint scanPoint, boolean mirror, Orientation orientation, Point frameSize, Point sensorSize) {
    	float sensorWidth = sensorSize.x;
    	float sensorHeight = sensorSize.y;
    	
    	if (orientation == Orientation.PORTRAIT) {
    		// In portrait the sensor axes swap. For example, with a 640x480 sensor and a 480x640
    		// frame, (100,50) maps to (430,100), and mirroring turns y into 540.
    		float xScale = (float)frameSize.x / sensorHeight;
    		float yScale = (float)frameSize.y / sensorWidth;
    		
    		float xCoord = (sensorHeight - scanPoint.getY()) * xScale;
    		float yCoord = scanPoint.getX() * yScale;
    		
    		PointF point = new PointF(xCoord, yCoord);
    		if (mirror) {
    			point.y = frameSize.y - point.y;
    		}
    		return point;
    	} else if (orientation == Orientation.LANDSCAPE) {
    		float xScale = (float)frameSize.x / sensorWidth;
    		float yScale = (float)frameSize.y / sensorHeight;
    		
    		// In landscape both axes are reversed after scaling.
    		float xCoord = frameSize.x - (scanPoint.getX() * xScale);
    		float yCoord = frameSize.y - (scanPoint.getY() * yScale);

    		PointF point = new PointF(xCoord, yCoord);
    		if (mirror) {
    			point.x = frameSize.x - point.x;
    		}
    		return point;
    	}
    	
    	return null;
	}
}
