/*
 * Button that always draws with a bundled font asset chosen by style, and sizes its text by the
 * shorter screen side rather than by density alone. Both constructors run applyFont so that
 * attributes from XML are converted as well.
 */
package com.beltato.moooplus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.Button;

public class FontedButton extends Button {

    public FontedButton(Context context) {
        super(context);
        applyFont();
    }

    public FontedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public void applyFont() {
        int currentType = getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL;
        setTypeface(null, currentType);
        // getTextSize returns pixels; dividing by scaledDensity turns them back into sp before the
        // overridden setTextSize rescales them.
        setTextSize(getTextSize() / getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    public void setTextSize(float size) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // scale is the shorter side in dp. A 360 dp-wide phone turns 16 into 16*360/800 = 7.2 sp.
        float scale = (metrics.heightPixels < metrics.widthPixels ? metrics.heightPixels : metrics.widthPixels) / (metrics.densityDpi / 160f);
        super.setTextSize(size * scale / 800);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        if (tf == null) {
            String path = "fonts/Century Gothic.ttf";
            switch (style) {
                // Both BOLD and ITALIC pick the bold asset. BOLD_ITALIC matches neither case and
                // keeps the regular asset, and the style is passed through unchanged.
                case Typeface.BOLD:
                case Typeface.ITALIC:
                    path = "fonts/Century Gothic-Bold.ttf";
            }
            tf = TypefaceCache.loadTypeface(getContext(), path);
        }
        super.setTypeface(tf, style);
    }

}
