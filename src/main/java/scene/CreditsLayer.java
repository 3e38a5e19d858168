/*
 * Plays a credits sequence over background music, either as fixed three-second pages built in
 * attachTo or as timed pages from a CreditsBuilder script. Live playback uses a Handler that calls
 * seekTo with the elapsed time every 40 ms until running goes false, and then reports completion.
 * renderFrame steps the same timeline offline instead: it writes 40 ms of audio, runs seekTo on
 * the UI thread, draws the container and writes that image as a video frame. attachTo must run
 * first, since it creates the text view and the lines that seekTo and getDuration use.
 */
package scene;

import activity.MainActivity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.text.Spannable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import audio.AudioDecoder;

import com.beltato.moooplus.CreditsBuilder;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.FontedTextView;
import com.beltato.moooplus.RichTextView;

import media.AudioSink;

import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class CreditsLayer extends BgmScene {
    private ViewGroup container;
    
    private TextView textView;
    private ArrayList<Spannable> creditLines = new ArrayList<Spannable>();
    
    /**
     * When set, the page text, timing and total length come from this script instead of
     * creditLines.
     */
    public CreditsBuilder script;

    private boolean running = false;
    private Handler handler;
    private Runnable ticker;
    /**
     * startMillis is moved forward while paused, so that now minus startMillis stays the elapsed
     * playback time.
     */
    private long startMillis, lastMillis;
    
    private void startTicker() {
        startMillis = lastMillis = System.currentTimeMillis();
        paused = false;
        running = true;
        // The Handler binds to the looper of the thread that calls startTicker, so the ticker and
        // its seekTo calls run there.
        handler = new Handler();
        ticker = new Runnable() {
    
            @Override
            public void run() {

                long currentTime = System.currentTimeMillis();
                long mS = currentTime - startMillis;
                if (paused) {
                    // Paused time is added to startMillis. A 2 s pause at 5 s elapsed shifts it by
                    // 2000 ms, so playback resumes near 5 s.
                    startMillis += currentTime - lastMillis;
                    lastMillis = currentTime;
                } else if (running) {
                    seekTo(mS);
                    lastMillis = currentTime;
                }

                // Once running is false, because of pause or the end of the credits, the ticker
                // stops reposting, drops the handler and reports completion to the listener.
                if (running) {
                    handler.postDelayed(ticker, 40);
                } else {
                    handler.removeCallbacksAndMessages(null);
                    handler = null;
                    if (listener != null && listener.get() != null)
                        listener.get().onCompleted(CreditsLayer.this);
                }
            }
        };
        handler.post(ticker);
    }
    
    @Override
    public void resume() {
        // A stopped ticker is recreated from elapsed 0; a running but paused one only has its flag
        // cleared.
        if (!running) {
            startTicker();
        } else if (paused) {
            paused = false;
        }
    
        super.resume();
    }
    
    @Override
    protected void seekTo(long mS) {
        if (script != null) {
            updateCredit(mS);
        } else {
        
            float s = mS / 1000f;
        
            // each line shows for 3 seconds, fading in and out over half a second
            int lineIndex = 0;
            float lineStart = 0;
            // Finds the last line whose start is at or before s. For example, s = 7.2 gives lineIndex
            // 2 and lineStart 6. Past the end, lineIndex equals size and the text is left unchanged.
            for (int i = 0; i <= creditLines.size(); i++) {
                float timing = i * 3;
                if (s < timing)
                    break;
            
                lineStart = timing;
                lineIndex = i;
            }
        
            if (lineIndex < creditLines.size()) {
                textView.setText(creditLines.get(lineIndex));
            }
        
        
            float elapsed = s - lineStart;
            float alpha = 1;
            // Fades in over the first half second and out over the last half second. For example,
            // elapsed 2.75 gives alpha 0.5.
            if (elapsed <= 1 / 2f) {
                alpha = elapsed / (1 / 2f);
            } else if (elapsed >= 5 / 2f) {
                alpha = 1 - (elapsed - 5 / 2f) / (1 / 2f);
            }
        
            textView.setAlpha(alpha);
            // With seven lines this ends at 21 s. Clearing running makes the ticker stop and call
            // onCompleted.
            if (s >= creditLines.size()*3) {
                running = false;
            }
        }
    }

    @Override
    public void renderFrame(AudioSink sink, long offset) {
        // Must run on a worker thread. On the UI thread, runOnUiThread would run the runnable at
        // once, its notify would come before wait, and wait would not return.
        long totalDuration = getDuration();
        
        AudioDecoder decoder = new AudioDecoder();
        applyBgmTiming(decoder);
        ShortBuffer audioBuffer = decoder.getSamples();
        ((Buffer) audioBuffer).rewind();
        
        // Interleaved samples per 40 ms step. For example, 44100 Hz stereo gives 44100 * 2 * 40 /
        // 1000 = 3528.
        final int NUM_SAMPLES = AppUtils.sampleRate * AppUtils.channelCount * 40 / 1000;
        try {
            Bitmap b = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
    
            for (long time = 0; time < totalDuration; time += 40) {
                while (sink.paused) {
                    Thread.sleep(1000);
                    Log.d("ASS", "Sleep");
                }
                short[] samples = new short[NUM_SAMPLES];
                // Once the decoded music ends, the rest of the chunk stays zero, so silence is
                // written.
                if (audioBuffer.hasRemaining())
                    audioBuffer.get(samples, 0, Math.min(NUM_SAMPLES, audioBuffer.remaining()));
                
                // fade the music out over the last 3 seconds
                if (totalDuration - time <= 3000) {
                    // The gain is worked out per sample frame, moving 1000 / sampleRate ms each
                    // step, so the fade is smooth within a chunk. For example, 1500 ms before the
                    // end, v is 0.5.
                    float delta = 1000f / AppUtils.sampleRate;
                    float totaltime = time;
                    for (int i = 0; i < samples.length; i += AppUtils.channelCount) {
                        float v = (getDuration() - totaltime) / 3000;
                        if (v < 0) v = 0;
                        if (v > 1) v = 1;
                        for (int channel = 0; channel < AppUtils.channelCount; channel++) {
                            int sample = (int) (samples[i + channel] * v);
                            if (sample > Short.MAX_VALUE) {
                                sample = Short.MAX_VALUE;
                            }
                            samples[i + channel] = (short) sample;
                        }
                        
                        totaltime += delta;
                    }
                }
                
                sink.writeAudio(samples);
                
                // Change scene on main thread
                long timeCopy = time;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        seekTo(timeCopy);
                        synchronized (this) {
                            notify();
                        }
                    }
                };
                // The runnable's lock is held until wait releases it, so the UI thread's notify
                // cannot run first. This thread therefore waits until seekTo has updated the
                // views.
                synchronized (runnable) {
                    MainActivity.instance.runOnUiThread(runnable);
                    runnable.wait();
                }
                // The container is drawn at its own size and then scaled to the output screen
                // size; the scaled copy is recycled once written.
                container.draw(c);
                Bitmap b2 = Bitmap.createScaledBitmap(b, AppUtils.screenWidth, AppUtils.screenHeight, true);
                sink.writeFrame(b2, offset + time);
                b2.recycle();

                if (listener != null && listener.get() != null && listener.get() instanceof ProgressListener) {
                    ((ProgressListener) listener.get()).onProgress(this, time);
                }
            }
            b.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void attachTo(ViewGroup container) {
        this.container = container;
        container.removeAllViews();
    
        // Text size scales with container height against 576. For example, a 1080 px container
        // gives 1080 * 50 / 576 = 93 in integer math.
        int scaleFactor = container.getHeight() * 50 / 576;
        
        
        textView = new FontedTextView(container.getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(scaleFactor);
        textView.setTextColor(0xffffffff);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        container.addView(textView);
    
        // The cast assumes the container hands out FrameLayout.LayoutParams, as a FrameLayout
        // does.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textView.getLayoutParams();
        params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
    
    
        int white = 0xffffffff;
    
        // RichTextView.format reads the bracketed size tags. Each string becomes one three-second
        // page.
        String text = "[size:-3]Content is adapted from[/size]\nStoryleaf[size:-5]\u2122[/size] books\n[size:-3]by Brightpath Academy[/size]";
        creditLines.add(RichTextView.format(text, white, scaleFactor));
    
    
        text = "[size:-3]Animations by[/size]\nDana Reyes\nMarisol Tan\nOwen Pike";
        creditLines.add(RichTextView.format(text, white, scaleFactor));
    
        text = "[size:-3]Reading Model[/size]\nHelen Marsh";
        creditLines.add(RichTextView.format(text, white, scaleFactor));
    
        
        text = "www.brightpath.example";
        creditLines.add(RichTextView.format(text, white, scaleFactor));
    
        text = "[size:-3]\u00a9 2017 Brightpath Academy Group[/size]\n[size:-3]All rights reserved.[/size]\n\n[size:-5]'Brightpath Academy', the 8 square logo device and all related titles, logos and characters are trademarks of Brightpath Academy Group or its licensors.[/size]";
        creditLines.add(RichTextView.format(text, white, scaleFactor));
    
        text = "[size:-3]Another Cloudberry Studio Production for[/size]\nBrightpath Academy";
        creditLines.add(RichTextView.format(text, white, scaleFactor));
    
        text = "Thanks for watching!";
        creditLines.add(RichTextView.format(text, white, scaleFactor));

        playBgm(bgmName, bgmLooping);
    }
    
    @Override
    public long getDuration() {
        // The script total is in seconds, so 12.5 gives 12500 ms. Without a script, seven lines
        // give 21000 ms.
        if (script != null)
            return (long) (script.totalDuration * 1000);
        else
            return creditLines.size() * 3 * 1000;
    }
    
    void updateCredit(long mS) {
        float s = mS / 1000f;

        // The page that covers s supplies the text, its start and its duration.
        CreditsBuilder.CreditPage page = script.pageAt(s);
        float timing = page.startTime;
        float duration = page.duration;
        textView.setText(page.text);
    
    
    
        float elapsed = s - timing;
        float alpha = 1;
        // Uses the same half-second fades as the fixed pages, but the fade-out starts half a
        // second before this page's own duration ends. For example, duration 4 and elapsed 3.75
        // give alpha 0.5.
        if (elapsed <= 1 / 2f) {
            alpha = elapsed / (1 / 2f);
        } else if (elapsed >= duration-(1/2f)) {
            alpha = 1 - (elapsed - (duration-(1/2f))) / (1 / 2f);
        }
    
        textView.setAlpha(alpha);
        if (s >= script.totalDuration) {
            running = false;
        }
    }

    @Override
    public void pause() {
        // Only clears running. The ticker's next run stops, drops its handler and calls
        // onCompleted, so a pause ends the credits, and a later resume restarts them from 0.
        running = false;
    }
}
