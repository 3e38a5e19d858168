/*
 * Turns a credits script into pages laid end to end on one timeline, and finds the page showing at
 * a given time. buildPages reads each entry's duration and text and formats the text white at size
 * 25. Each page starts where the previous one ends, and the durations add up into totalDuration.
 * pageAt depends on that ascending order.
 */
package com.beltato.moooplus;

import android.graphics.Color;
import android.text.Spannable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;

public class CreditsBuilder {
    ArrayList<CreditPage> pages;
    public float totalDuration;

    public class CreditPage {
        public Spannable text;
        public float startTime;
        public float duration;
    }

    /**
     * Keeps the last page whose start is at or before time. With starts 0, 3 and 8, time 5 gives
     * the second page, and any time before 0 gives the first.
     */
    public CreditPage pageAt(float time) {
        CreditPage page = pages.get(0);
        for (CreditPage p : pages) {
            if (p.startTime > time) break;
            page = p;
        }

        return page;
    }

    public void buildPages(Object script) {
        pages = new ArrayList<>();
        totalDuration = 0;

        if (!(script instanceof ArrayList)) return;

        for (Hashtable<String, Object> t : (ArrayList<Hashtable<String, Object>>) script) {
            CreditPage page = new CreditPage();
            page.startTime = totalDuration;
            page.duration = Float.parseFloat((String)XmlDictionary.getPath(t, "duration"));

            // color and size
            String text = (String)XmlDictionary.getPath(t, "text", "text");
            page.text = RichTextView.format(text, Color.WHITE, 25);

            Log.d("ASS", "Add credit page: "+text);
            pages.add(page);

            totalDuration += page.duration;
        }

        Log.d("ASS", "Created credit : "+totalDuration);
    }
}
