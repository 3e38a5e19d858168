package layers;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A layer whose image is given from outside (the actor's face in a scene), shown inside bounds
 * given as fractions of the screen.
 */
public class ImageLayer extends Layer {

    public void setHidden(boolean hidden) {
        view.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    public void setBounds(RectF rect) {
        bounds = new RectF(rect);
        PointF s = getScreenSize();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.leftMargin = (int) (rect.left * s.x);
        params.topMargin = (int) (rect.top * s.y);
        params.width = Math.max(0, (int) (rect.width() * s.x));
        params.height = Math.max(0, (int) (rect.height() * s.y));
        view.setLayoutParams(params);
    }
}
