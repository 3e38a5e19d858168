package annotation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Transparent freehand layer laid over the photo pages. In draw mode a finger draws strokes and each
 * point is reported to the delegate in view pixels; in hand mode touches pass through to the views
 * below. Strokes can also be drawn by calls, which is how a recorded narration is replayed.
 */
public class AnnotationView extends View {

    public interface StrokeListener {
        void onStrokeDown(float x, float y);

        void onStrokeDragged(float x, float y);

        void onStrokeUp(float x, float y);
    }

    StrokeListener delegate;
    boolean drawMode;
    final ArrayList<Path> strokes = new ArrayList<>();
    Path current;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(8 * context.getResources().getDisplayMetrics().density);
    }

    public void setDelegate(StrokeListener delegate) {
        this.delegate = delegate;
    }

    public boolean isDrawMode() {
        return drawMode;
    }

    /** Switches between draw (pen) and hand mode. */
    public void toggleMode() {
        drawMode = !drawMode;
    }

    public void startStroke(float x, float y) {
        current = new Path();
        current.moveTo(x, y);
        strokes.add(current);
        invalidate();
    }

    public void moveStroke(float x, float y) {
        if (current == null) startStroke(x, y);
        current.lineTo(x, y);
        invalidate();
    }

    public void endStroke(float x, float y) {
        moveStroke(x, y);
        current = null;
    }

    public void clearStrokes() {
        strokes.clear();
        current = null;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawMode) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(x, y);
                delegate.onStrokeDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                moveStroke(x, y);
                delegate.onStrokeDragged(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endStroke(x, y);
                delegate.onStrokeUp(x, y);
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Path p : strokes) canvas.drawPath(p, paint);
    }
}
