/*
 * Shows a text string as a TextView inside a FrameLayout layer, scaled by the layer's scaleX and
 * scaleY. addTo builds the view with colours, size, typeface and formatted text, adds it to the
 * parent and lays it out. setText changes the text later and reformats it once the view exists.
 * unload removes the view again.
 */
package norvibex;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beltato.moooplus.RichTextView;
import com.beltato.moooplus.TypefaceCache;

/**
 * A layer that shows a text message.
 */
public class TextLayer extends Layer {
    public TextLayer() {
        // Default orange background, replaced when loadLayers sets one.
        backgroundColor = Color.argb(255, 255, 128, 0);
    }

    int backgroundColor;
    public int textColor = 0xFFFFFFFF;
    public int fontSize = 25;

    @Override
    public View getView() {
        return textView;
    }

    @Override
    public void unload() {
        if (textView != null && textView.getParent() != null) {
            ((ViewGroup)textView.getParent()).removeView(textView);
        }
        textView = null;
    }

    /**
     * Scales the size and the left and top margins; "stretch" fills the parent. The final height
     * assignment makes the view wrap its text whatever the size or align settings are.
     */
    @Override
    protected void layoutView() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)textView.getLayoutParams();
        params.width = (int)(width * scaleX);
        params.height = (int)(height * scaleY);
        params.leftMargin = (int)(leftMargin * scaleX);
        params.topMargin = (int)(topMargin * scaleY);
        if (widthMode != null) {
            if (widthMode.equals("stretch"))
                params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        }
        if (heightMode != null) {
            if (heightMode.equals("stretch"))
                params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        }
        params.height = FrameLayout.LayoutParams.WRAP_CONTENT;

        textView.setLayoutParams(params);
    }

    TextView textView;

    float fontScale = 1.0f;

    @Override
    public void addTo(FrameLayout parent, int index) {
        Log.d("ASS", "TextLayer loadView");
        super.addTo(parent, index);
        fontScale = parent.getContext().getResources().
                getConfiguration().fontScale;
        // Dividing by the system font scale cancels the sp scaling of setTextSize, so the user's
        // font size setting does not grow the text; for example, fontSize 25, scaleY 2 and
        // fontScale 1.25 give 40.
        float fontSize = this.fontSize * scaleY / fontScale;

        Log.d("ASS", "DD = "+Resources.getSystem().getDisplayMetrics().densityDpi);
        Log.d("ASS", "DD = "+DisplayMetrics.DENSITY_DEFAULT);

        // create TextView
        textView = new TextView(parent.getContext());
        textView.setIncludeFontPadding(false);
        textView.setBackgroundColor(backgroundColor);
        textView.setTextColor(textColor);
        textView.setText(text);
        textView.setTextSize(fontSize);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        textView.setTypeface(TypefaceCache.loadTypeface(parent.getContext(), "fonts/Century Gothic.ttf"));

        // When there is text, the formatted version with colour and size replaces the plain text
        // set above.
        if (text != null)
            textView.setText(RichTextView.format(text, textColor, (int)fontSize));

        Log.d("ASS", "Padding = " + textView.getPaddingTop());

        parent.addView(textView, index);

        layoutView();
    }

    String text;

    /**
     * Text set before addTo is kept in the field and used when the view is built; the size passed
     * matches the one computed in addTo.
     */
    public void setText(String text) {
        this.text = text;
        if (textView != null && text != null) {
            textView.setText(RichTextView.format(text, textColor, (int)(fontSize * scaleY / fontScale)));
        }
    }
}
