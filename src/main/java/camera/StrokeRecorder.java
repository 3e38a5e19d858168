package camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.DocumentScanner;
import com.beltato.moooplus.Quad;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import media.AudioSink;
import upload.VideoUploader;

/**
 * The camera view. It opens android.hardware.Camera (the front camera when there is one), draws
 * its frames, and hands each frame to the listener on the recorder's own thread: the frame, its
 * time in seconds, the face quad DocumentScanner tracks in it while detecting, the tracked piece
 * tinted with the colour key (the frame itself when not detecting), and this recorder.
 * While recording, the frames the camera gives go into an mp4 through media.AudioSink, with the
 * microphone's sound, and the quads into the XML track VideoPlayer reads next to it:
 * &lt;track&gt;&lt;frame t="sec" valid="1" x1 y1 .. x4 y4/&gt;&lt;/track&gt; (corners normalised,
 * topLeft, bottomLeft, topRight, bottomRight). Both files are marked changed for the next sync.
 */
public class StrokeRecorder extends View implements Camera.PreviewCallback {

    public interface QrDetectListener {
        /** A camera frame, called off the UI thread. */
        void onFrame(Bitmap frame, float time, Quad quad, Bitmap processed, Object source);

        /** A recording has ended and its files are written; called off the UI thread. */
        default void resetControls() {
        }
    }

    /** Frames go to the listener only while this is set. */
    public volatile boolean framesEnabled = true;
    /** Tracks the face quad in each frame (DocumentScanner). */
    public volatile boolean detecting = true;
    /** A take is being written. */
    public volatile boolean recording;
    /** The camera is open and its preview runs. */
    public volatile boolean ready;
    /** A tap on the view focuses the camera. */
    public boolean interactive = true;
    /** The view draws the camera's frames. */
    public boolean preview = true;
    /** The frames fill the view, cropped, instead of fitting in it. */
    public boolean fillParent;

    private final QrDetectListener listener;
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "StrokeRecorder");
                    thread.setDaemon(true);
                    return thread;
                }
            });
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private Camera camera;
    private SurfaceTexture texture;
    private boolean mirror;
    private int width, height;
    private long cameraStart;
    private int colorKey;
    private volatile Bitmap latest;
    private DocumentScanner scanner;
    private Take take;

    /** One recording: the mp4, the track and the microphone. */
    private class Take implements Runnable {
        final String videoPath, trackPath;
        long start;
        final StringBuilder track = new StringBuilder("<track>\n");
        final AudioSink sink = new AudioSink();
        final AudioRecord mic;
        final Thread audio;
        volatile boolean open = true;

        Take(String videoPath, String trackPath) {
            this.videoPath = videoPath;
            this.trackPath = trackPath;
            int size = Math.max(AudioRecord.getMinBufferSize(AppUtils.sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), AppUtils.sampleRate / 5);
            mic = new AudioRecord(MediaRecorder.AudioSource.MIC, AppUtils.sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            sink.start(videoPath, AppUtils.screenWidth, AppUtils.screenHeight, AppUtils.maxBytes, true, true);
            start = System.nanoTime();
            mic.startRecording();
            audio = new Thread(this, "StrokeRecorder audio");
            audio.start();
        }

        /** Reads the microphone into the take, at most as fast as time passes. */
        @Override
        public void run() {
            short[] mono = new short[AppUtils.sampleRate / 25];
            long written = 0;
            while (open) {
                int n = mic.read(mono, 0, mono.length);
                if (n <= 0) {
                    pause(10);
                    continue;
                }
                short[] samples = new short[n * AppUtils.channelCount];
                for (int i = 0; i < n; i++)
                    for (int c = 0; c < AppUtils.channelCount; c++)
                        samples[i * AppUtils.channelCount + c] = mono[i];
                sink.writeAudio(samples);
                written += n;
                long due = (System.nanoTime() - start) / 1000000L * AppUtils.sampleRate / 1000;
                if (written > due)
                    pause((written - due) * 1000 / AppUtils.sampleRate);
            }
        }

        float seconds(long at) {
            return Math.max(at - start, 0) / 1e9f;
        }

        void write(Bitmap frame, long at, Quad quad) {
            float t = seconds(at);
            sink.writeFrame(frame, Math.round(t * 1000));
            track.append(String.format(Locale.US,
                    "<frame t=\"%.3f\" valid=\"%d\" x1=\"%.4f\" y1=\"%.4f\" x2=\"%.4f\" y2=\"%.4f\" x3=\"%.4f\" y3=\"%.4f\" x4=\"%.4f\" y4=\"%.4f\"/>\n",
                    t, quad.valid ? 1 : 0, quad.topLeft.x, quad.topLeft.y, quad.bottomLeft.x, quad.bottomLeft.y,
                    quad.topRight.x, quad.topRight.y, quad.bottomRight.x, quad.bottomRight.y));
        }

        /** Closes the files, marks them changed and tells the listener. */
        void finish() {
            open = false;
            try {
                audio.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mic.stop();
            mic.release();
            sink.finish();
            track.append("</track>\n");
            try {
                File file = new File(trackPath);
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                out.write(track.toString().getBytes("UTF-8"));
                out.close();
            } catch (Exception e) {
                Log.e("StrokeRecorder", "track not written", e);
            }
            VideoUploader.markChanged(videoPath);
            VideoUploader.markChanged(trackPath);
            listener.resetControls();
        }
    }

    public StrokeRecorder(Context context, QrDetectListener listener) {
        super(context);
        this.listener = listener;
        worker.allowCoreThreadTimeOut(true);
    }

    /** Opens the camera and starts its preview; frames flow from then on. */
    public void startCamera() {
        if (camera != null)
            return;
        try {
            int id = 0;
            mirror = false;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    id = i;
                    mirror = true;
                    break;
                }
            }
            camera = Camera.open(id);
            Camera.Size size = camera.getParameters().getPreviewSize();
            width = size.width;
            height = size.height;
            texture = new SurfaceTexture(10);
            camera.setPreviewTexture(texture);
            int bytes = width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            camera.addCallbackBuffer(new byte[bytes]);
            camera.addCallbackBuffer(new byte[bytes]);
            camera.setPreviewCallbackWithBuffer(this);
            cameraStart = System.nanoTime();
            camera.startPreview();
            ready = true;
        } catch (Exception e) {
            Log.e("StrokeRecorder", "camera not opened", e);
            stopCamera();
        }
    }

    /** Stops the preview and releases the camera. */
    public void stopCamera() {
        ready = false;
        synchronized (this) {
            if (camera != null) {
                camera.setPreviewCallbackWithBuffer(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            if (texture != null) {
                texture.release();
                texture = null;
            }
        }
    }

    /** Ends a recording and the camera, and the recorder's thread after its last frame. */
    public void release() {
        stopRecording();
        stopCamera();
        worker.shutdown();
    }

    /** The tint (0xRRGGBB, 0 for none) of the tracked piece. */
    public void setColorKey(int color) {
        colorKey = color;
    }

    /** Starts a take: the frames from now on go into videoPath, their quads into trackPath. */
    public synchronized void startRecording(String videoPath, String trackPath) {
        if (take != null)
            return;
        take = new Take(videoPath, trackPath);
        recording = true;
    }

    /** Ends the take; resetControls follows once its files are written. */
    public void stopRecording() {
        final Take done;
        synchronized (this) {
            done = take;
            take = null;
            recording = false;
        }
        if (done != null)
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    done.finish();
                }
            });
    }

    /** Seconds since the take started, or since the camera started when not recording. */
    public synchronized float elapsedTime() {
        long start = take != null ? take.start : cameraStart;
        return start == 0 ? 0 : (System.nanoTime() - start) / 1e9f;
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera source) {
        final long at = System.nanoTime();
        final Take current;
        final int w, h;
        synchronized (this) {
            current = take;
            w = width;
            h = height;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                processFrame(data, w, h, at, current);
                synchronized (StrokeRecorder.this) {
                    if (camera == source)
                        camera.addCallbackBuffer(data);
                }
            }
        });
    }

    private void processFrame(byte[] data, int w, int h, long at, Take current) {
        Bitmap frame = toBitmap(data, w, h, mirror);
        Quad quad = new Quad();
        Bitmap processed = frame;
        if (detecting) {
            if (scanner == null)
                scanner = DocumentScanner.getInstance();
            if (scanner == null)
                scanner = new DocumentScanner((Activity) getContext());
            scanner.tint = colorKey;
            scanner.scan(frame);
            quad = scanner.getCorners();
            processed = scanner.output;
        }
        if (current != null)
            current.write(frame, at, quad);
        latest = frame;
        if (preview)
            postInvalidate();
        if (framesEnabled)
            listener.onFrame(frame, current != null ? current.seconds(at) : (at - cameraStart) / 1e9f, quad, processed, this);
    }

    /** NV21 (the camera's preview format) to an ARGB bitmap, mirrored for the front camera. */
    static Bitmap toBitmap(byte[] nv21, int w, int h, boolean mirror) {
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            int uv = w * h + (y >> 1) * w;
            for (int x = 0; x < w; x++) {
                int lum = Math.max((nv21[y * w + x] & 0xff) - 16, 0) * 1192;
                int v = (nv21[uv + (x & ~1)] & 0xff) - 128;
                int u = (nv21[uv + (x & ~1) + 1] & 0xff) - 128;
                int r = clamp(lum + 1634 * v);
                int g = clamp(lum - 833 * v - 400 * u);
                int b = clamp(lum + 2066 * u);
                argb[y * w + (mirror ? w - 1 - x : x)] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.min(Math.max(value >> 10, 0), 255);
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(Math.max(ms, 1));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap frame = latest;
        if (!preview || frame == null)
            return;
        float sx = getWidth() / (float) frame.getWidth();
        float sy = getHeight() / (float) frame.getHeight();
        float scale = fillParent ? Math.max(sx, sy) : Math.min(sx, sy);
        float fw = frame.getWidth() * scale, fh = frame.getHeight() * scale;
        RectF dst = new RectF((getWidth() - fw) / 2, (getHeight() - fh) / 2, (getWidth() + fw) / 2, (getHeight() + fh) / 2);
        canvas.drawBitmap(frame, null, dst, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!interactive)
            return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            synchronized (this) {
                if (camera != null)
                    camera.autoFocus(null);
            }
        }
        return true;
    }
}
