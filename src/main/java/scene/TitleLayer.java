/*
 * Plays a fixed six-second title card: a video scene drawn inside a black masked box, a copy of
 * the video in an image view above it, and a name caption. animateAt maps a time in seconds to
 * alphas and translations, and seekTo runs it on the UI thread before the base seek. Live playback
 * runs on a worker thread that ticks every 40 ms on a wall-clock timer until pause or the end.
 * renderFrame steps the same timeline offline with its own VideoPlayer, writing audio and drawn
 * frames to a sink. attachTo must run before either, since it creates the views they move.
 */
package scene;

import activity.MainActivity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import audio.AudioDecoder;

import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.FontedTextView;
import com.beltato.moooplus.ImageItem;
import com.beltato.moooplus.Quad;

import media.AudioSink;

import com.beltato.moooplus.StoryModel;

import video.VideoPlayer;

import java.nio.Buffer;
import java.nio.ShortBuffer;

public class TitleLayer extends VideoScene {
    /**
     * Cleared by pause, which tick calls once 6 s is reached; the playback thread loops only while
     * this is set.
     */
    private boolean playing = false;
    /**
     * The only thread allowed to keep ticking. An older thread that finds a different thread here
     * stops.
     */
    private Thread playback;

    private TextView nameText;
    private FrameLayout maskLayer;
    private ImageView image;
    private ViewGroup sceneContainer;

    /**
     * Kept so that setShowName can be called before attachTo and applied once the caption exists.
     */
    private boolean showName;
    private long startMillis, lastMillis;

    public TitleLayer(StoryModel.Scene clip) {
        super(clip, false);
    }
    
    /**
     * Times are in seconds on the 6 s card. Image alpha rises to 0.5 over the first second, holds
     * until 1.5 s and reaches 1 at 1.7 s; for example, 1.6 s gives 0.75.
     */
    private void animateAt(float s) {

        float imageAlpha;
        if (s < 1f) {
            imageAlpha = s * 0.5f;
        } else if (s < 1.5f) {
            imageAlpha = 0.5f;
        } else if (s < 1.5f + 0.2f) {
            imageAlpha = 0.5f + (s - 1.5f) / 0.2f * 0.5f;
        } else {
            imageAlpha = 1;
        }

        image.setAlpha(imageAlpha);
        
        
        
        // The caption fades in from 2 s to 2.2 s, holds until 5 s and fades out by 5.5 s; for
        // example, 5.25 s gives 0.5.
        float textAlpha;
        if (s < 2) {
            textAlpha = 0;
        } else if (s < 2+0.2f) {
            textAlpha = (s - 2) / 0.2f;
        } else if (s < 2+3f) {
            textAlpha = 1;
        } else if (s < 2+3.5f) {
            textAlpha = 1 - (s - (2+3f)) / 0.5f;
        } else {
            textAlpha = 0;
        }
        
        nameText.setAlpha(textAlpha);

        
        
        // Offsets are fractions of the container. The offset grows to 0.23 of the width between 1
        // s and 2 s, then 0.8 of the height is added between 5 s and 5.6 s. For example, 1.5 s
        // gives offX 0.115.
        float offX;
        float offY;
        if (s < 1) {
            offX = 0;
            offY = 0;
        } else if (s < 2) {
            offX = 1 * (s - 1) * 0.23f;
            offY = 0;
        } else if (s < 5) {
            offX = 0.23f;
            offY = 0;
        } else if (s < 5+0.6) {
            offX = 0.23f;
            offY = 0 + 0.8f * (s - 5) / 0.6f;
        } else {
            offX = 0.23f;
            offY = 0.8f;
        }
        
        offX *= sceneContainer.getWidth();
        offY *= sceneContainer.getHeight();
        
        // The mask moves left while the image moves right by the same amount, and both move down
        // together.
        maskLayer.setTranslationX(-offX);
        maskLayer.setTranslationY(offY);
        image.setTranslationX(offX);
        image.setTranslationY(offY);
    }
    

    @Override
    public void resume() {
        if (!playing) {
            startPlayback();
        } else if (paused) {
            paused = false;
        }

        // Music resumes on every call, including the first start.
        resumeBgm();
    }

    @Override
    protected void seekTo(final long mS) {
        // Times at or past the end are dropped, so neither the animation nor the base seek runs
        // for them.
        if (mS >= getDuration())  {
            return;
        }

        // The animation is posted rather than awaited, because tick calls seekTo from the playback
        // thread.
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animateAt((float) mS / 1000f);
            }
        });
        
        super.seekTo(mS);
    }

    @Override
    public void renderFrame(AudioSink sink, long offset) {
        try {
            AudioDecoder decoder = new AudioDecoder();
            applyBgmTiming(decoder);
            ShortBuffer audioBuffer = decoder.getSamples();
            ((Buffer) audioBuffer).rewind();

            // Interleaved samples per 40 ms frame, for example 3528 for 44100 Hz stereo. The loop
            // makes 150 steps for the 6000 ms card.
            final int NUM_SAMPLES = AppUtils.sampleRate * AppUtils.channelCount * 40 / 1000;
            // A separate player keeps offline rendering apart from the live videoReader.
            VideoPlayer player = new VideoPlayer(this);
            player.configure(scene.playerSettings);
            player.open(AppUtils.getStoragePath(videoPath), AppUtils.getStoragePath(audioPath));
            Bitmap b = Bitmap.createBitmap(sceneContainer.getWidth(), sceneContainer.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);

            for (long time = 0; time < getDuration(); time += 40) {
                while (sink.paused) {
                    Thread.sleep(1000);
                    Log.d("ASS", "Sleep");
                }
                short[] samples = new short[NUM_SAMPLES];
                if (audioBuffer.hasRemaining())
                    audioBuffer.get(samples, 0, Math.min(NUM_SAMPLES, audioBuffer.remaining()));

                sink.writeAudio(samples);

                // Show the frame on main thread and wait for it
                final VideoPlayer.VideoFrame frame = player.frameAt(time);
                final long timeCopy = time;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        showFrame(frame);
                        animateAt(timeCopy / 1000f);
                        synchronized (this) {
                            notify();
                        }
                    }
                };
                // The lock is held until wait releases it, so the UI thread's notify cannot come
                // before the wait. As in CreditsLayer, this method must not run on the UI thread.
                synchronized (runnable) {
                    MainActivity.instance.runOnUiThread(runnable);
                    runnable.wait();
                }
                // Draws the whole container, with caption and mask, scales it to screen size and
                // writes it at offset plus time.
                sceneContainer.draw(c);
                Bitmap b2 = Bitmap.createScaledBitmap(b, AppUtils.screenWidth, AppUtils.screenHeight, true);
                sink.writeFrame(b2, offset + time);
                b2.recycle();

                if (listener != null && listener.get() != null && listener.get() instanceof ProgressListener) {
                    ((ProgressListener) listener.get()).onProgress(this, time);
                }
            }
            b.recycle();
            player.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void applyFrame(Bitmap bitmap, float time, Quad quad) {
        super.applyFrame(bitmap, time, quad);
    }

    @Override
    public void onFrame(final Bitmap video, final float time, final Quad quad, final Bitmap placeholder, Object tag) {
        // Both view updates are moved onto the UI thread in one posted runnable.
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyFrame(placeholder, time, quad);
                image.setImageBitmap(video);
            }
        });
    }

    @Override
    public void attachTo(ViewGroup container) {
        sceneContainer = container;
        container.removeAllViews();
        
        
        nameText = new FontedTextView(container.getContext());
        nameText.setGravity(Gravity.CENTER);
        nameText.setTextSize(container.getHeight() * 0.04f);
        nameText.setTextColor(0xffffffff);
        nameText.setAlpha(0);
        container.addView(nameText);
    
        // Applies a name choice made before the caption existed.
        setShowName(showName);
    
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) nameText.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        // The caption fills the bottom 30 % of the container across its full width.
        params.height = (int) (container.getHeight() * 0.3f);
        params.gravity = Gravity.BOTTOM;



        // A black box over the middle 40 % of the container, clipped to its own size so its
        // children draw only inside it.
        maskLayer = new FrameLayout(container.getContext());
        maskLayer.setBackgroundColor(0xff000000);
        container.addView(maskLayer);

        params = (FrameLayout.LayoutParams) maskLayer.getLayoutParams();
        params.leftMargin = (int) (container.getWidth() * 0.3f);
        params.topMargin = (int) (container.getHeight() * 0.3f);
        params.width = (int) (container.getWidth() * 0.4f);
        params.height = (int) (container.getHeight() * 0.4f);

        maskLayer.setClipChildren(false);
        maskLayer.setClipBounds(new Rect(0, 0, params.width, params.height));
        
        // Added last, so it draws above the mask in the same box.
        image = new ImageView(container.getContext());
        container.addView(image);
    
        params = (FrameLayout.LayoutParams) image.getLayoutParams();
        params.leftMargin = (int) (container.getWidth() * 0.3f);
        params.topMargin = (int) (container.getHeight() * 0.3f);
        params.width = (int) (container.getWidth() * 0.4f);
        params.height = (int) (container.getHeight() * 0.4f);
        
        image.setAlpha(0f);
        
        
        // The base video scene is attached inside the mask, so its content follows the mask's
        // translation and is clipped to the box.
        super.attachTo(maskLayer);
    }

    @Override
    void showFrame(VideoPlayer.VideoFrame frame) {
        // A null frame leaves the views as they were.
        if (frame != null) {
            applyFrame(frame.bitmap, frame.time, frame.quad);
            image.setImageBitmap(frame.video);
        }
    }
    public void setShowName(boolean showName) {
        this.showName = showName;
        if (nameText != null) {
            // Uses the scene's first character; a missing full name shows the placeholder text
            // instead.
            ImageItem item = scene.characters.get(0);
            String userName = item.fullName;
            if (userName == null)
                userName = "[Your Name]";
            
            if (this.showName) {
                nameText.setText(userName + " as " + item.name);
            } else {
                nameText.setText(item.name);
            }
        }
        
    }

    @Override
    public long getDuration() {
        return 6000;
    }

    @Override
    public void pause() {
        playing = false;
    }

    void startPlayback() {
        // Both clock marks restart, so each playback begins at elapsed 0.
        lastMillis = startMillis = System.currentTimeMillis();
        playing = true;
        paused = false;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("ASS","New decoder!");
                // Clearing the listener first detaches the old reader from this scene before it is
                // released. A new reader then opens at time 0.
                if (videoReader != null) {
                    videoReader.listener = null;
                    videoReader.release();
                    videoReader = null;
                }
                videoReader = new VideoPlayer(TitleLayer.this);
                videoReader.configure(scene.playerSettings);
                videoReader.open(AppUtils.getStoragePath(videoPath), AppUtils.getStoragePath(audioPath), 0);



                // Ticks every 40 ms until pause clears playing or a later resume starts another
                // thread; an exception also ends the loop. super.pause then runs on this thread
                // unless another has taken over.
                while (playing && playback == Thread.currentThread()) {
                    try {
                        tick();
                        Thread.sleep(40);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
                Log.d("ASS","Finish!");
                if (playback == Thread.currentThread())
                    TitleLayer.super.pause();
            }
        });
        // playback is set before start, so the new thread passes its own check, and any earlier
        // thread sees a different thread and exits.
        playback = t;
        t.start();
    }

    void tick() {
        long currentTime = System.currentTimeMillis();
        // While paused, startMillis moves forward with wall time, so the elapsed time stands
        // still.
        long mS = currentTime - startMillis;
        if (paused) {
            startMillis += currentTime - lastMillis;
            lastMillis = currentTime;
        } else if (playing) {
            seekTo(mS);
            lastMillis = currentTime;
        }

        // Reaching 6000 ms clears playing, so the playback loop ends after this tick.
        if (mS >= getDuration()) {
            this.pause();
        }
    }
}
