/*
 * Shows twelve fixed colours as a four-column grid stretched over the view. When a touch is
 * released over a swatch, that colour becomes current and is reported to the delegate. setColor
 * repaints, so onDraw outlines the swatch equal to the current colour.
 */
package norvibex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour palette popup: a grid of swatches; a tap picks a colour and tells the delegate. The
 * picked colour is outlined.
 */
public class ColorPicker extends View {

    public interface ColorPickerDelegate {
        void onColorPicked(ColorPicker view, int color);
    }

    static final int[] COLORS = {
            Color.WHITE, Color.BLACK, Color.GRAY, Color.RED,
            0xffff8800, Color.YELLOW, Color.GREEN, 0xff008800,
            Color.CYAN, Color.BLUE, 0xff8800ff, Color.MAGENTA
    };
    static final int COLUMNS = 4;

    ColorPickerDelegate delegate;
    int color = Color.WHITE;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(ColorPickerDelegate delegate) {
        this.delegate = delegate;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    float cellWidth() {
        return getWidth() / (float) COLUMNS;
    }

    float cellHeight() {
        // Rows are the colour count divided by the columns, rounded up: 12 colours in 4 columns
        // give 3 rows, so a 300 px tall view has 100 px rows.
        return getHeight() / (float) ((COLORS.length + COLUMNS - 1) / COLUMNS);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Row times columns plus column: in a 400 by 300 view, a release at (250, 120) lands
            // in row 1, column 2, index 6.
            int index = (int) (event.getY() / cellHeight()) * COLUMNS + (int) (event.getX() / cellWidth());
            if (index >= 0 && index < COLORS.length) {
                setColor(COLORS[index]);
                // delegate is called without a null check, so setDelegate must come first.
                delegate.onColorPicked(this, color);
            }
        }
        // Consuming every event, ACTION_DOWN included, is what lets ACTION_UP reach this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = cellWidth(), h = cellHeight();
        for (int i = 0; i < COLORS.length; i++) {
            float x = (i % COLUMNS) * w, y = (i / COLUMNS) * h;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(COLORS[i]);
            canvas.drawRect(x + 2, y + 2, x + w - 2, y + h - 2, paint);
            if (COLORS[i] == color) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4);
                paint.setColor(color == Color.BLACK ? Color.WHITE : Color.BLACK);
                canvas.drawRect(x + 2, y + 2, x + w - 2, y + h - 2, paint);
            }
        }
    }
}
