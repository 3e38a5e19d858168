/*
 * TextView with the same bundled-font, screen-size scaling and font-scale cancelling as the fonted
 * edit field. It differs in clearing the style once the bold asset is chosen. applyFont runs from
 * both constructors, converting the XML size from pixels back to sp before the rescaling.
 */
package com.beltato.moooplus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatTextView;

public class FontedTextView extends androidx.appcompat.widget.AppCompatTextView {

    public FontedTextView(Context context) {
        super(context);
        applyFont();
    }

    public FontedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public void applyFont() {
        int currentType = getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL;
        setTypeface(null, currentType);
        setTextSize(getTextSize() / getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    public void setTextSize(float size) {
        // fontScale is divided out here and reapplied by the platform, so a user's larger system
        // text setting leaves this view's size unchanged.
        super.setTextSize(scaleFontSize(size / getResources().getConfiguration().fontScale));
    }

    /**
     * The shorter side in dp is (pixels / (densityDpi / 160)). A 1080-pixel side at 480 dpi is 360
     * dp, turning 16 into 7.2.
     */
    public static float scaleFontSize(float size) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float scale = (metrics.heightPixels < metrics.widthPixels ? metrics.heightPixels : metrics.widthPixels) / (metrics.densityDpi / 160f);
        size = size * scale / 800;
        return size;
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        if (tf == null) {
            String path = "fonts/Century Gothic.ttf";
            switch (style) {
                case Typeface.BOLD:
                case Typeface.ITALIC:
                    path = "fonts/Century Gothic-Bold.ttf";
                    // The bold asset already carries the weight, so the style is reset to NORMAL
                    // to stop the platform adding synthetic bolding or skew. BOLD_ITALIC still
                    // falls to the regular asset with its style kept.
                    style = Typeface.NORMAL;
            }
            tf = TypefaceCache.loadTypeface(getContext(), path);
        }
        super.setTypeface(tf, style);
    }

}
