/*
 * Plays a video file as one scene inside a container view, and can also render that scene offline
 * as timed audio and picture frames. attachTo must run first: it creates the stacked VideoView,
 * poster image and end image that every other method touches. begin reads the duration and the
 * first and last frames. The playback listeners swap which layer is visible and tell the scene
 * listener when the video ends. renderFrame runs on a worker thread. In 40 ms steps it feeds the
 * sink decoded audio chunks and snapshots of the container, using the UI thread to show each
 * extracted frame before it draws.
 */
package scene;

import activity.MainActivity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import media.AudioSink;
import media.Frame;
import media.FrameExtractor;
import audio.AudioDecoder;

import com.beltato.moooplus.AppUtils;

import java.io.File;
import java.nio.Buffer;
import java.nio.ShortBuffer;

public class VideoSlide extends BgmScene {

    private VideoView videoView;

    public  String videoPath;
    
    private ImageView posterView;
    private ImageView endView;

    private View container;

    /**
     * Cached length in milliseconds. Zero means it is not known yet; getDuration fills it lazily
     * and begin always refreshes it.
     */
    private long durationMs = 0L;

    public VideoSlide(String videoPath) {
        this.videoPath = videoPath;
    }

    @Override
    public void resume() {
        videoView.start();
        super.resume();
    }

    @Override
    public void renderFrame(AudioSink audioSink, long offset) {
        final long duration = getDuration() ;

        AudioDecoder decoder = new AudioDecoder();
        decoder.open(videoPath, 0);

        applyBgmTiming(decoder);

        ShortBuffer buffer = decoder.getSamples();
        buffer.rewind();

        // samples per 40 ms frame (25 fps)
        int chunkLength = AppUtils.sampleRate * AppUtils.channelCount / 25;

        FrameExtractor frameExtractor = null;
        try {

          Bitmap bitmap = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);
          Canvas canvas = new Canvas(bitmap);
          
          frameExtractor = new FrameExtractor();
          frameExtractor.open(videoPath);

            // t is in milliseconds, so a 1000 ms video yields 25 frames, at t = 0, 40, ..., 960.
            for (long t = 0L; t < duration; t += 40L) {

              // While the sink is paused, this blocks the render by polling once a second.
              while (audioSink.paused) {
                Thread.sleep(1000L);
                Log.d("ASS", "Sleep");
              }

              short[] chunk;
                // A fresh, zero-filled chunk each step means any part of a frame with no decoded
                // audio left is written as silence.
                chunk = new short[chunkLength];
                if(buffer.hasRemaining()) buffer.get(chunk, 0, Math.min(chunkLength, buffer.remaining()));
                audioSink.writeAudio(chunk);

                Frame frame = frameExtractor.getFrameAt(t);
                final Bitmap frameBitmap = frame == null ? null : frame.bitmap;

                // Inside run, this refers to the Runnable itself, the same monitor the worker
                // waits on below.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        posterView.setVisibility(View.VISIBLE);
                        endView.setVisibility(View.GONE);
                        videoView.setVisibility(View.GONE);
                        if (frameBitmap != null) posterView.setImageBitmap(frameBitmap);
                        synchronized (this) {
                            notify();
                        }
                    }
                };
                // wait until the UI thread has shown the frame before drawing the container
                synchronized (r) {
                    MainActivity.instance.runOnUiThread(r);
                    r.wait();
                }

                // Draws the whole container, with the poster showing the extracted frame, into the
                // container-sized bitmap. The result is then scaled to the screen size and stamped
                // at offset + t on the overall timeline.
                container.draw(canvas);

                final Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmap, AppUtils.screenWidth, AppUtils.screenHeight, true);
                audioSink.writeFrame(bitmapScaled, offset + t);
                bitmapScaled.recycle();


                // Progress is reported only when the listener is a ProgressListener.
                if (listener == null || listener.get() == null || !(listener.get() instanceof ProgressListener)) continue;
 
                ((ProgressListener) listener.get()).onProgress(this, t);
            }

          bitmap.recycle();

        } catch(Exception e){
          e.printStackTrace();
        } finally{
          // Runs even when an exception cuts the loop short; the live-video layout below is
          // restored in both cases.
          if(frameExtractor != null) frameExtractor.release();
        }


        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                posterView.setVisibility(View.GONE);
                endView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void attachTo(ViewGroup container) {
        this.container = container;

        // Children are added in the order video, poster, end image, so each later image is drawn
        // above the video. All three are sized to the container's current width and height, so the
        // container must already be laid out.
        container.removeAllViewsInLayout();
        
        videoView = new VideoView(container.getContext());
        container.addView(videoView);
        videoView.getLayoutParams().width = container.getWidth();
        videoView.getLayoutParams().height = container.getHeight();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoView.seekTo(0);
                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // Once real video frames start rendering, the poster and end images are
                        // hidden to uncover the video.
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            posterView.setVisibility(View.GONE);
                            endView.setVisibility(View.GONE);
                            return true;
                        }
                        return false;
                    }
                });
            }
        });
        // Playback ended: the last frame stays visible through the end image.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                
            	posterView.setVisibility(View.GONE);
                endView.setVisibility(View.VISIBLE);
                
                if(listener != null && listener.get() != null){
                    listener.get().onCompleted(VideoSlide.this);
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
          @Override
          public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.d("ERRUR", "Video Error: "+what+"/"+extra);
            // Returning true marks the error as handled, so the player does not go on to call the
            // completion listener.
            return true;
          }
        });
        videoView.setVideoPath(videoPath);

        posterView = new ImageView(container.getContext());
        container.addView(posterView);
        posterView.getLayoutParams().width = container.getWidth();
        posterView.getLayoutParams().height = container.getHeight();
        posterView.setScaleType(ImageView.ScaleType.FIT_XY);
        posterView.setVisibility(View.GONE);

        endView = new ImageView(container.getContext());
        container.addView(endView);
        endView.getLayoutParams().width = container.getWidth();
        endView.getLayoutParams().height = container.getHeight();
        endView.setScaleType(ImageView.ScaleType.FIT_XY);
        endView.setVisibility(View.GONE);

        // Starts the background music with the settings inherited from BgmScene.
        playBgm(bgmName, bgmLooping);
    }

    @Override
    public long getDuration(){
        // Tries the value as a file path first, then as a URI through the activity's context. The
        // metadata duration is in milliseconds.
        if (durationMs == 0) {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            try {
                metadataRetriever.setDataSource(videoPath);
            } catch (Exception e) {
                metadataRetriever.setDataSource(MainActivity.instance, Uri.parse(videoPath));
            }
            durationMs = Long.parseLong(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            try { metadataRetriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); } // throws since API 29
        }
        return durationMs;
    }

    @Override
    public void pause(){
        // Pausing also rewinds and reports the scene as completed to the listener.
        videoView.pause();
        videoView.seekTo(0);
        if(listener != null && listener.get() != null) listener.get().onCompleted(this);
    }

    @Override
    public Bitmap getThumbnail(){
        // Looks for a picture next to the video with the same name, .jpg first and then .png. If
        // neither exists, decodeFile returns null.
        String thumbnailPath = videoPath.replace(".mp4", ".jpg");
        File thumbnailFile = new File(thumbnailPath);
        if(!thumbnailFile.exists()){
            thumbnailPath = videoPath.replace(".mp4", ".png");
        }
        return BitmapFactory.decodeFile(thumbnailPath);
    }

    @Override
    public void release() {
        videoView.stopPlayback();
        super.release();
    }

    @Override
    public void begin() {
        // Rewinds the video, then reloads the duration and both edge frames each time the scene
        // begins.
        videoView.seekTo(0);

        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            metadataRetriever.setDataSource(videoPath);
        } catch (Exception e) {
            metadataRetriever.setDataSource(MainActivity.instance, Uri.parse(videoPath));
        }
        durationMs = Long.parseLong(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        
        Bitmap firstFrame = metadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
        posterView.setImageBitmap(firstFrame);
        // The first frame covers the video until rendering starts, when the info listener hides
        // it.
        posterView.setVisibility(View.VISIBLE);
        
        // getFrameAtTime takes microseconds, so a 5000 ms video is probed at 5,000,000 to get its
        // closing frame.
        Bitmap endFrame = metadataRetriever.getFrameAtTime(durationMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
        endView.setImageBitmap(endFrame);
        endView.setVisibility(View.GONE);
        
        try { metadataRetriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); } // throws since API 29

    }

    @Override
    public void markPaused(){
        videoView.pause();
        super.markPaused();
    }


}
