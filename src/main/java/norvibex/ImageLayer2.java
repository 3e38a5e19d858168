/*
 * Shows one bitmap inside a sized FrameLayout that is placed in a parent layout. addTo builds the
 * container and an image view that fills it, layoutView sizes the container from the layer's
 * scaled geometry, showFrame swaps the picture and unload detaches the container. showFrame does
 * nothing before addTo or after unload, because the image view is null then.
 */
package norvibex;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ImageLayer2 extends Layer {
    private ImageView imageView;
    private FrameLayout container;
    String sourcePath;

    @Override
    public void unload() {
        // The container is removed only when it is attached, but both references are cleared
        // either way.
        if (this.container != null && this.container.getParent() != null) {
            ViewGroup viewGroup = (ViewGroup) this.container.getParent();
            viewGroup.removeView(this.container);
        }

        this.container = null;
        this.imageView = null;
    }

    public void showFrame(Bitmap bitmap) {

        if (this.imageView != null) {
            this.imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void addTo(FrameLayout parent, int index) {
        Log.d("ASS", "ImageLayer loadView");
        super.addTo(parent, index);

        this.container = new FrameLayout(parent.getContext());
        // The container is inserted at the caller's index, which sets its stacking order among the
        // parent's children. addView also gives it the FrameLayout params that layoutView casts
        // and edits.
        parent.addView(this.container, index);
        this.layoutView();

        this.imageView = new ImageView(parent.getContext());
        this.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.imageView.setBackgroundColor(Color.TRANSPARENT);

        this.container.addView(this.imageView);
        // Layout params exist only after the view is added, so the fill size is set after addView.
        this.imageView.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
        this.imageView.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
    }

    @Override
    protected void layoutView() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.container.getLayoutParams();
        // Example: width 200 with scaleX 1.5 gives 300 px. The int cast truncates fractions.
        layoutParams.width = (int) (this.width * this.scaleX);
        layoutParams.height = (int) (this.height * this.scaleY);
        layoutParams.leftMargin = (int) (this.leftMargin * this.scaleX);
        layoutParams.topMargin = (int) (this.topMargin * this.scaleY);

        // A stretch mode overrides the computed size on that axis, while the scaled margins still
        // apply.
        if (this.widthMode != null && this.widthMode.equals("stretch"))
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        if (this.heightMode != null && this.heightMode.equals("stretch"))
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        this.container.setLayoutParams(layoutParams);
    }

    @Override
    public View getView() {
        return this.container;
    }

}
