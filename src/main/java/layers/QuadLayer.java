/*
 * Extends Layer with a full-screen view into which the decoded frame is perspective-warped onto a
 * four-corner quad. layoutQuad stretches the view over the container. redraw repaints only while
 * dirty is set, reusing one screen-sized ARGB buffer until the screen size changes, and release
 * drops that buffer.
 */
package layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.widget.FrameLayout;

import com.beltato.moooplus.Quad;

/**
 * A layer whose image follows the tracked face: redraw() draws the layer's frame warped onto the
 * quad (corners as fractions of the screen) over the whole screen.
 */
public class QuadLayer extends Layer {
    public boolean enabled = true;
    public boolean dirty;
    public Quad quad = new Quad();
    private Bitmap canvasBitmap;

    public void layoutQuad() {
        PointF s = getScreenSize();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.leftMargin = 0;
        params.topMargin = 0;
        params.width = (int) s.x;
        params.height = (int) s.y;
        view.setLayoutParams(params);
    }

    public void redraw() {
        if (!dirty)
            return;
        // Cleared before the size check, so a zero-sized screen does not retry on every call.
        dirty = false;
        PointF s = getScreenSize();
        if (s.x < 1 || s.y < 1)
            return;
        if (canvasBitmap == null || canvasBitmap.getWidth() != (int) s.x || canvasBitmap.getHeight() != (int) s.y)
            canvasBitmap = Bitmap.createBitmap((int) s.x, (int) s.y, Bitmap.Config.ARGB_8888);
        canvasBitmap.eraseColor(0);
        // bitmap must already hold a frame, so showFrame has to run before the first redraw.
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        // Corners run top-left, bottom-left, top-right, bottom-right in both arrays, so each
        // source corner pairs with the same quad corner.
        float[] src = {0, 0, 0, h, w, 0, w, h};
        float[] dst = {quad.topLeft.x * s.x, quad.topLeft.y * s.y, quad.bottomLeft.x * s.x, quad.bottomLeft.y * s.y,
                quad.topRight.x * s.x, quad.topRight.y * s.y, quad.bottomRight.x * s.x, quad.bottomRight.y * s.y};
        Matrix matrix = new Matrix();
        if (matrix.setPolyToPoly(src, 0, dst, 0, 4))
            new Canvas(canvasBitmap).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        view.setImageBitmap(canvasBitmap);
    }

    public void release() {
        view.setImageBitmap(null);
        canvasBitmap = null;
    }
}
