package layers;

import android.graphics.RectF;
import android.view.View;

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
        layoutStamp();
    }
}
