/*
 * Base for positioned layers: it keeps size, margins and visibility in a 640 by 480 design space,
 * while subclasses create the view and lay it out. attach adds the view above existing children
 * and then applies the stored visibility.
 */
package norvibex;

import android.view.View;
import android.widget.FrameLayout;

public class Layer
{
    public float opacity = 0;
    private boolean visible = true;
    public String layerName;

    ///// POSITION
    public float width, height;
    float leftMargin, rightMargin, topMargin, bottomMargin;

    // "stretch" makes the view fill its parent in that direction
    String widthMode, heightMode;

    protected float scaleX = 1.0f, scaleY = 1.0f;

    public void setVisible(boolean v)
    {
        this.visible = v;
        View view = getView();
        if(view != null)
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void unload()
    {
    }

    protected void layoutView()
    {
    }

    void attach(FrameLayout container)
    {
        addTo(container, container.getChildCount());
        setVisible(visible);
    }

    public void addTo(FrameLayout container, int index)
    {
        unload();

        // Scale from the design space, for example a 1280 wide container gives scaleX 2.
        scaleX = container.getWidth() / 640.0f;
        scaleY = container.getHeight() / 480.0f;
    }

    public View getView()
    {
        return null;
    }
}
