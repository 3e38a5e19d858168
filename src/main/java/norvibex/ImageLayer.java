/*
 * Shows one image file in an ImageView inside the layer container. addTo first lets Layer unload
 * any old view and compute the 640 by 480 scale. It then creates the view, decodes the image and
 * places it with layoutView, and unload later takes the view out of its parent.
 */
package norvibex;

import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ImageLayer extends Layer
{
    public String imagePath;
    private ImageView imageView;
    public int backgroundColor;

    @Override
    public void unload()
    {
        // Does nothing when there is no view, so repeated unloads are harmless.
        if(imageView != null)
        {
            ViewGroup parentView = ((ViewGroup)imageView.getParent());
            if(parentView != null)
                parentView.removeView(this.imageView);
            imageView = null;
        }
    }

    @Override
    public void addTo(FrameLayout parent, int index)
    {
        Log.d("ASS", "ImageLayer loadView");

        super.addTo(parent, index);

        imageView = new ImageView(parent.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(backgroundColor);

        // Adding before layoutView gives the view the FrameLayout.LayoutParams that layoutView
        // reads and changes.
        parent.addView(imageView, index);

        if(imagePath != null) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));

            if(imagePath.contains("circle"))
            {
            }
        }

        layoutView();
    }

    @Override
    protected void layoutView()
    {
        // Design units are multiplied by the container scale: on a 1280 by 960 container the scale
        // is 2, so width 320 becomes 640 pixels. Only left and top margins are applied, and
        // stretch mode replaces the computed size.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();

        layoutParams.width = (int) ( width * scaleX );
        layoutParams.height = (int) ( height * scaleY );

        float left = leftMargin;
        float top = topMargin;

        layoutParams.leftMargin = (int)(left * scaleX);
        layoutParams.topMargin = (int)(top * scaleY);

        if(widthMode != null && widthMode.equals("stretch"))
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        if(heightMode != null && heightMode.equals("stretch"))
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        imageView.setLayoutParams(layoutParams);
    }

    @Override
    public View getView() {
        return imageView;
    }
}
