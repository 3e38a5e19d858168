/*
 * Counts down once per second from a start value, keeping the current number only in its own text.
 * Each tick parses the text, decrements it, and posts the next tick through a Handler until it
 * reaches zero. At zero it blanks the text and notifies the listener.
 */
package com.beltato.moooplus;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CountdownLabel extends androidx.appcompat.widget.AppCompatTextView {
    public CountdownListener listener;

    public CountdownLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void tick() {
        // clear() empties the text, so any pending tick returns here and ends the chain without
        // calling the listener.
        if (getText().length() == 0) {
            return;
        }
        // The text must hold a plain integer at this point; anything else throws
        // NumberFormatException.
        int value = Integer.parseInt(getText().toString());
        value--;

        setText(String.valueOf(value));

        if (value == 0) {
            setText("");
            if (listener != null) {
                listener.onFinished();
            }
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            }, 1000);
        }

    }

    public void clear() {
        setText("");
    }

    public void start(int value) {
        setText(value + "");

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, 1000);
    }

    public interface CountdownListener {
        void onFinished();
    }
}
