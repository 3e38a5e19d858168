/*
 * EditText using the same bundled-font and screen-size text scaling as the other fonted views. It
 * also cancels the user's system font scale and keeps the soft keyboard from taking over the
 * screen with a full-screen editor. applyFont runs from both constructors, so the size given in
 * XML is converted too.
 */
package com.beltato.moooplus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class FontedEditText extends EditText {

    public FontedEditText(Context context) {
        super(context);
        applyFont();
    }

    public FontedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public void applyFont() {
        int currentType = getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL;
        setTypeface(null, currentType);
        setTextSize(getTextSize() / getResources().getDisplayMetrics().scaledDensity);
        // These two flags keep editing inside the layout, even in landscape, instead of in a
        // separate full-screen input view.
        setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
    }

    @Override
    public void setTextSize(float size) {
        // Dividing by fontScale cancels the factor the platform multiplies back in for sp. With
        // fontScale 1.3, 20 becomes about 15.4 and then scaled, so the final size depends only on
        // the screen.
        super.setTextSize(scaleFontSize(size / getResources().getConfiguration().fontScale));
    }

    /**
     * Static, so other code can compute the same size. A shorter side of 400 dp turns 20 into
     * 20*400/800 = 10.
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
            }
            tf = TypefaceCache.loadTypeface(getContext(), path);
        }
        super.setTypeface(tf, style);
    }
}
