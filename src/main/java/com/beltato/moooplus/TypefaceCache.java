/*
 * Caches typefaces by asset path so each font file is loaded once per process and then reused.
 */
package com.beltato.moooplus;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache {

    static Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface loadTypeface(Context context, String font) {

        // The context is used only on a path's first load; later calls return the cached instance.
        if (!cache.containsKey(font)) {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), font);
            cache.put(font, tf);
        }

        return cache.get(font);
    }
}
