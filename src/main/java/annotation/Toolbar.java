package annotation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Floating tool bar of the Tell editor. Its children are the sub-menus (tell_view_toolbar1/2/3);
 * setToolbar shows the one with the given id and hides the others.
 */
public class Toolbar extends FrameLayout {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setToolbar(int id) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(child.getId() == id ? VISIBLE : GONE);
        }
    }
}
