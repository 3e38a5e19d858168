/*
 * Shows one story scene in a container and exports it frame by frame, driven by a video whose
 * frames carry a tracked quad. attachTo builds the layer views and a subtitle overlay, shows the
 * first frame and prepares the scene's music. begin and resume create the VideoPlayer held in
 * videoReader, whose callbacks reach the listener through onCompleted and onFrame. applyFrame maps
 * each frame's quad into view space and places the frame bitmap on the image layers. renderFrame
 * runs off the UI thread for export: it steps through the video in 40 ms steps, has the UI thread
 * show and capture each frame, and writes the audio and pictures to an AudioSink. Because
 * renderFrame uses the container, attachTo must run before it.
 */
package scene;

import activity.MainActivity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.Matrix3;
import com.beltato.moooplus.Quad;
import com.beltato.moooplus.RichTextView;
import com.beltato.moooplus.StoryModel;

import media.AudioSink;
import app.project.ProjectManager;
import audio.AudioDecoder;
import video.FrameListener;
import video.VideoPlayer;
import layers.ImageLayer;
import layers.Layer;
import layers.QuadLayer;
import layers.StampLayer;

import java.lang.ref.WeakReference;
import java.nio.ShortBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoScene extends BgmScene implements VideoPlayer.PlayerListener {

	//------------------------------------------------------------------------------------------------
	//
	// Public methods
	//
	//------------------------------------------------------------------------------------------------

	public VideoScene(StoryModel.Scene scene, boolean visible) {
		// Copies the model's music name and looping flag into the fields that BgmScene's encode
		// and playBgm read. The visible flag takes effect once attachTo creates the overlay.
		super();
		this.visible = visible;
		this.scene = scene;
		this.bgmName = this.scene.getBgmName();
		this.bgmLooping = this.scene.bgmLooping;
		Log.d("Scene", "BGM = " + this.bgmName);
	}

	/**
	 * Returns true only when a new sound actually started. It returns false while a sound is still
	 * playing, or when the file is missing or fails to prepare.
	 */
	public boolean playSound(String name) {
		return playAudio(scene.resolvePath(name));
	}

	public boolean playDefault() {
		return playAudio(scene.defaultAudio());
	}

	@Override
	public void onCompleted() {
		Log.d("ScenePreview", "Completed!");
		// With videoReader cleared, a later pause() reports completion directly instead of
		// releasing a player.
		videoReader = null;
		if (listener != null && listener.get() != null) {
			listener.get().onCompleted(this);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public long getDuration() {
		// The duration is cached in milliseconds from the file's metadata; for example, a metadata
		// value of "12345" gives 12345. A failure leaves it at 0, so the next call tries again.
		if (duration == 0) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(AppUtils.getStoragePath(videoPath));
				duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			} catch (Exception e) {
				e.printStackTrace();
				duration = 0;
			} finally {
				try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); } // throws since API 29
			}
		}
		return duration;
	}

	public void setVisible(boolean state) {
		this.visible = state;
		// Before attachTo there is no overlay, so only the flag is stored and attachTo applies it.
		if (overlay != null) {
			overlay.setVisibility(this.visible ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	public Bitmap getThumbnail() {
		if (scene.thumbnails.size() > 0) {
			return scene.thumbnails.get(0).loadBitmap();
		}
		return null;
	}

	@Override
	public void pause() {

		// Clearing paused makes a later resume() take its fresh-playback branch and build a new
		// player from the start.
		paused = false;

		if (videoReader != null) {
			videoReader.release();
		} else {
			if (listener != null && listener.get() != null) {
				listener.get().onCompleted(this);
			}
		}
	}

	@Override
	public void release() {
		if (audioPlayer != null) {
			audioPlayer.release();
			audioPlayer = null;
		}
		if (videoReader != null) {
			Log.d("ScenePreview", "Set delegate null!");
			// The released player no longer refers to this scene through its listener field.
			videoReader.listener = null;
			videoReader.release();
			videoReader = null;
		}
		for (Layer layer : scene.layers) {
			if (layer instanceof QuadLayer) {
				((QuadLayer)layer).release();
			}
		}
		Log.d("ScenePreview", "Stopped!");
		super.release();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void begin() {

		// Without the video file nothing changes, including the paused flag.
		if (!isMediaValid())
			return;

		// Setting paused makes the next resume() call videoReader.resume() on this player instead
		// of creating another one.
		paused = true;

		if (videoReader != null) {
			videoReader.stop();
		}
		getDuration();

		videoReader = new VideoPlayer(this);
		videoReader.configure(scene.playerSettings);
		videoReader.open(AppUtils.getStoragePath(videoPath), AppUtils.getStoragePath(audioPath), 0);
	}

	public void markPaused() {
		// The guard keeps repeated calls from pausing the player and the music twice.
		if (!paused) {
			paused = true;
			if (videoReader != null) {
				videoReader.pause();
			}
			pauseBgm();
		}
	}

	//------------------------------------------------------------------------------------------------
	//
	// Internal methods
	//
	//------------------------------------------------------------------------------------------------

	public boolean isMediaValid() {
		return AppUtils.storageFileExists(videoPath);
	}

	//------------------------------------------------------------------------------------------------
	//
	// Tansform helper
	//
	//------------------------------------------------------------------------------------------------

	private Matrix3 computeTransform(Quad quad, float fracX, float fracY, float tx, float ty, float scale) {

		// dx1/dy1 is the left edge from top-left to bottom-left, and dx2/dy2 is the top edge from
		// top-left to top-right.
		float dx1 = quad.bottomLeft.x - quad.topLeft.x;
		float dy1 = quad.bottomLeft.y - quad.topLeft.y;
		float dx2 = quad.topRight.x - quad.topLeft.x;
		float dy2 = quad.topRight.y - quad.topLeft.y;
		float heightQuad = (float) Math.sqrt(Math.pow(dx1, 2) + Math.pow(dy1, 2));

		// A zero-length left edge or an invalid quad yields a zero-scale matrix, which collapses
		// every mapped point and rect.
		if (heightQuad == 0 || !quad.valid) {
			Matrix3 result = new Matrix3();
			result.setScale(0, 0);
			return result;
		} else {
			// Example: topLeft (10,10), topRight (110,10), bottomLeft (10,60), scale 200 and fracX
			// = fracY = 0.5 give a horizontal scale of 200/100 = 2 and a vertical scale of 200/50
			// = 4.
			float widthQuad = scale / (float) Math.sqrt(Math.pow(dx2, 2) + Math.pow(dy2, 2));

			// The anchor point lies fracY along the left edge and fracX along the top edge; in the
			// example above it is (60,35). The first matrix moves it to the origin, and the second
			// holds the scale and the (tx,ty) translation.
			float dx = quad.topLeft.x + fracY * dx1 + fracX * dx2;
			float dy = quad.topLeft.y + fracY * dy1 + fracX * dy2;

			Matrix3 transform = new Matrix3();
			transform.setTranslation(-dx, -dy);

			Matrix3 transform2 = new Matrix3();
			transform2.setScale(widthQuad, scale / heightQuad);
			transform2.setTranslation(tx, ty);

			transform.concat(transform2);

			return transform;
		}
	}

	//------------------------------------------------------------------------------------------------
	//
	// Playback
	//
	//------------------------------------------------------------------------------------------------

	private boolean playAudio(String path) {
		// Any finished player is stopped and released before a new one is made. A failure during
		// setup leaves audioPlayer null.
		if (audioPlayer == null || !audioPlayer.isPlaying()) {
			if (audioPlayer != null) {
				audioPlayer.stop();
				audioPlayer.release();
				audioPlayer = null;
			}
			if (AppUtils.storageFileExists(path)) {
				Log.d("SPELL", "Load audio from " + path);
				try {
					audioPlayer = new MediaPlayer();
					audioPlayer.setDataSource(AppUtils.getStoragePath(path));
					audioPlayer.prepare();
					audioPlayer.start();
					return true;
				} catch (Exception e) {
					audioPlayer = null;
				}
			}
		}
		return false;
	}

	@Override
	public void resume() {

		if (isMediaValid()) {

			// A paused player, as set up by begin(), continues where it is; otherwise any old
			// player is stopped and playback restarts from the beginning.
			if (paused) {
				Log.d("Preview", "Resume!");
				paused = false;
				if (videoReader != null) {
					videoReader.resume();
				}
			} else {
				if (videoReader != null) {
					videoReader.stop();
				}
				getDuration();
				videoReader = new VideoPlayer(this);
				videoReader.configure(scene.playerSettings);
				videoReader.play(AppUtils.getStoragePath(videoPath), AppUtils.getStoragePath(audioPath));
			}

			// The music resumes in both branches, but never when the video file is missing.
			resumeBgm();
		}
	}

	@Override
	protected void seekTo(long ms) {
		if (videoReader != null) {
			videoReader.seekTo(ms);
		}
	}

	//------------------------------------------------------------------------------------------------
	//
	// Write
	//
	//------------------------------------------------------------------------------------------------

	@SuppressWarnings("deprecation")
	@Override
	public void renderFrame(AudioSink sink, long offset) {

		// Shorts buffer
		AudioDecoder audioDecoder = new AudioDecoder();
		// The video file's own audio is decoded into samples. applyBgmTiming then seeks the music
		// inside this decoder, which relies on encode having loaded bgmTrack.
		audioDecoder.open(AppUtils.getStoragePath(videoPath), 0);
		applyBgmTiming(audioDecoder);
		ShortBuffer buffer = audioDecoder.getSamples();
		buffer.rewind();
		// One audio block per 40 ms video step, 25 per second; for example, 44100 Hz stereo gives
		// 44100 * 2 / 25 = 3528 shorts.
		int samplesPerAudioFrame = AppUtils.sampleRate * AppUtils.channelCount / 25;

		try {
			// Decoder
			final VideoPlayer videoDecoder = new VideoPlayer(this);
			videoDecoder.configure(scene.playerSettings);
			videoDecoder.open(AppUtils.getStoragePath(videoPath), AppUtils.getStoragePath(audioPath));

			 // Target bitmap
			Bitmap target = Bitmap.createBitmap(this.container.getWidth(), this.container.getHeight(), Bitmap.Config.ARGB_8888);
			final Canvas targetCanvas = new Canvas(target);

			// Write audio and video
			Bitmap frameBitmap = null;
			// Timestamps run in milliseconds; a 1000 ms clip gives t = 0, 40, …, 960, which is 25
			// frames.
			for (long t = 0; t < getDuration(); t += 40) {
                // Nothing more is written until the sink clears paused, checked once a second.
                while (sink.paused) {
					Thread.sleep(1000);
					Log.d("ASS", "Sleep");
				}
				// Read audio
				short[] buf = new short[samplesPerAudioFrame];
				if (buffer.hasRemaining())
					buffer.get(buf, 0, Math.min(buf.length, buffer.remaining()));
				// Write audio
				sink.writeAudio(buf);

				// Read video
				final VideoPlayer.VideoFrame vFrame = videoDecoder.frameAt(t);
				// A missing frame ends the export early, and the audio for the remaining steps is
				// not written.
				if (vFrame == null) {
					Log.d("ASS", "frame null");
					break;
				}
				Log.d("ASS", "Read VideoReaderFrame: " + vFrame.time );
				// Draw
				final Runnable showRunnable = new Runnable() {
					@Override
					public void run() {
						showFrame(vFrame);
						synchronized (this) {
							this.notify();
						}
					}
				};
				// The post happens inside synchronized(showRunnable). The runnable's synchronized(this) uses
				// that same monitor, so the UI thread cannot enter it until wait() releases it,
				// and the notify cannot be missed. This method must not run on the UI thread, or
				// wait() blocks the thread that would run showRunnable.
				synchronized(showRunnable) {
					MainActivity.activity.runOnUiThread(showRunnable);
					showRunnable.wait();
				}
				// Write frame
				final Runnable drawRunnable = new Runnable() {
					@Override
					public void run() {
						container.draw(targetCanvas);
						synchronized (this) {
							this.notify();
						}
					}
				};
				synchronized(drawRunnable) {
					container.post(drawRunnable);
					drawRunnable.wait();
				}
				frameBitmap = Bitmap.createScaledBitmap(target, AppUtils.screenWidth, AppUtils.screenHeight, true);
				// Adding offset places this scene's frames after the previous scenes on the sink's
				// timeline.
				sink.writeFrame(frameBitmap, offset + t);
				frameBitmap.recycle();

				if (listener != null && listener.get() != null) {
					if (listener.get() instanceof ProgressListener) {
						((ProgressListener)listener.get()).onProgress(this, t);
					}
				}
			}
			target.recycle();

			videoDecoder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//------------------------------------------------------------------------------------------------
	//
	// Video player delegate
	//
	//------------------------------------------------------------------------------------------------
	
	VideoPlayer videoReader;
	
	void showFrame(VideoPlayer.VideoFrame frame) {
		applyFrame(frame.bitmap, frame.time, frame.quad);
	}
	
	/**
	 * Every call first seeks the scene model to the frame time and clears the bitmaps of all image
	 * layers.
	 */
	public void applyFrame(Bitmap bitmap, float fTime, Quad quad) {

		// fTime is in seconds and is multiplied by 1000 into ms before the scene is seeked.
		long ms = (long) (fTime * 1000);

		scene.seekTo(ms);

		for (Layer _layer : scene.layers) {
			if (_layer instanceof ImageLayer) {
				((ImageLayer) _layer).bitmap = null;
			}
		}

		Quad newQuad = new Quad();
		RectF rect = quad.bounds();
		Matrix3 t = computeTransform(quad, scene.fracX, scene.fracY, scene.transX,
				scene.transY, scene.scale);
		rect = t.mapRect(rect);

		newQuad.topLeft = t.mapPoint(quad.topLeft);
		newQuad.bottomLeft = t.mapPoint(quad.bottomLeft);
		newQuad.topRight = t.mapPoint(quad.topRight);
		newQuad.bottomRight = t.mapPoint(quad.bottomRight);

		// An invalid quad is replaced by the unit square mapped through the scene's transform, so
		// the placeholder image appears at the scene's anchor.
		if (!quad.valid) {
			newQuad.valid = true;
			bitmap = loadPlaceholder();
			newQuad.topLeft = new PointF(0, 0);
			newQuad.bottomLeft = new PointF(0, 1);
			newQuad.topRight = new PointF(1, 0);
			newQuad.bottomRight = new PointF(1, 1);
			rect = new RectF(0, 0, 1, 1);
			t = computeTransform(newQuad, scene.fracX, scene.fracY, scene.transX, scene.transY, scene.scale);
			rect = t.mapRect(rect);
			newQuad.topLeft = t.mapPoint(newQuad.topLeft);
			newQuad.bottomLeft = t.mapPoint(newQuad.bottomLeft);
			newQuad.topRight = t.mapPoint(newQuad.topRight);
			newQuad.bottomRight = t.mapPoint(newQuad.bottomRight);
		}
		
		if (scene != null) {

			int layerIndex = 0;
			// A real frame goes to the first ImageLayer and the placeholder to the second; every
			// other image layer is hidden. For example, with layers [Image A, Quad, Image B], a
			// valid quad shows A and hides B.
			int targetLayer = (quad.valid) ? 0 : 1;

			for (int i = 0; i < scene.layers.size(); i++) {
				Layer _layer = scene.layers.get(i);
				if (_layer instanceof QuadLayer) {
					QuadLayer layer = (QuadLayer) _layer;
					// Only enabled quad layers receive the mapped quad and redraw; disabled ones
					// keep their previous quad.
					if (layer.enabled) {
						layer.dirty = true;
						layer.quad = newQuad;
						layer.redraw();
					}
				} else if (_layer instanceof ImageLayer) {
					ImageLayer layer = (ImageLayer) _layer;
					if (layerIndex == targetLayer) {
						layer.view.setImageBitmap(bitmap);
						layer.bitmap = bitmap;
						layer.setHidden(false);
					} else {
						layer.view.setImageBitmap(null);
						layer.bitmap = null;
						layer.setHidden(true);
					}
					layer.setBounds(rect);
					layerIndex++;
				}
			}
		}
	}

	@Override
	public void onFrame(Bitmap bitmap, float fTime, Quad quad, Bitmap thumbnail, Object tag) {
		// The listener field must be set before the player delivers frames, because it is read
		// here without a null check.
		if (listener.get() instanceof FrameListener)
			((FrameListener) listener.get()).onFrame(bitmap, fTime, quad, thumbnail, tag);
	}

	//------------------------------------------------------------------------------------------------
	//
	// Packaged methods
	//
	//------------------------------------------------------------------------------------------------
	
	@SuppressWarnings("deprecation")
	public void attachTo(ViewGroup container) {
		
		Log.d("ScenePreview", "Init start");

		this.container = container;

		container.removeAllViewsInLayout();

		if (!scene.loaded)
			scene.load();
		
		Log.d("ScenePreview", "Scene loaded");
		
		// The size is found through three fallbacks: the laid-out size first, then a measured
		// size, then the layout parameters.
		int viewWidth = container.getWidth();
		int viewHeight = container.getHeight();
		
		if (viewWidth == 0 || viewHeight == 0) {
			container.measure(0, 0);
			viewWidth = container.getMeasuredWidth();
			viewHeight = container.getMeasuredHeight();
		}
		if (viewWidth == 0 || viewHeight == 0) {
			viewWidth = container.getLayoutParams().width;
			viewHeight = container.getLayoutParams().height;
		}
		
		Log.d("CREDIT", "Scene view = " + viewWidth + "x" + viewHeight);
		
		
		for (Layer l : scene.layers) {
			Log.d("ScenePreview", "Do layer");
			
			// A view can have only one parent, so addView would fail if a layer's view were still
			// attached to an earlier container.
			if (l.view != null) {
                if (l.view.getParent() != null) {
                    ((ViewGroup) l.view.getParent()).removeView(l.view);
                }
            }
			l.attach(container.getContext(), new RectF(0, 0, viewWidth, viewHeight));
			this.container.addView(l.view);

			l.view.getLayoutParams().width = viewWidth;
			l.view.getLayoutParams().height = viewHeight;

			if (l instanceof ImageLayer) {
				((ImageLayer) l).bitmap = null;
			}
        }

		// The model is seeked to time 0 before the stamp and quad layers are reset, so their first
		// frames match the start of the video.
		scene.seekTo(0);

		for (Layer layer : scene.layers) {
			if (layer instanceof StampLayer) {
				StampLayer frame = (StampLayer) layer;
				frame.reset(0);
				frame.layoutStamp();
				Log.d("ScenePreview", "Stamp frame = " + frame.frameIndex);
				frame.view.setImageBitmap(frame.bitmap);
			} else if (layer instanceof QuadLayer) {
                QuadLayer l = (QuadLayer) layer;
				l.reset(0);
				l.layoutQuad();
				Log.d("ScenePreview", "Image frame = " + l.frameIndex);
				l.view.setImageBitmap(l.bitmap);
			}
        }
		
		// Create sub-title container
		int maxLines = 1;
		// Each literal backslash-n in the content adds a line; for example, text holding two such
		// pairs gives 3 lines.
		Matcher matcher = Pattern.compile("\\\\n").matcher(scene.content);
		while (matcher.find()) {
			maxLines++;
		}
		// Sizes scale from a 480-pixel reference height; at a view height of 960, each line is 120
		// px tall and the padding is 20 px.
		int height = maxLines * (viewHeight * 60 / 480);
		int margin = (viewHeight * 30 / 480);
		int padding = (viewHeight * 10 / 480);
		final RichTextView _text = new RichTextView(container.getContext());
		container.addView(_text);
		_text.setBackgroundColor(Color.argb(204, 255, 255, 255));
		// The cast assumes the container is a FrameLayout, since addView gave the text view the
		// container's own parameter type.
		FrameLayout.LayoutParams textParams = (FrameLayout.LayoutParams)_text.getLayoutParams();
		textParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		textParams.height = height;
		textParams.leftMargin = padding;
		textParams.rightMargin = padding;
		textParams.bottomMargin = padding;
		textParams.gravity = Gravity.BOTTOM;
		// The text is set in a post, after the view has been added; the weak references let the
		// view look up the current project and this scene.
		_text.post(new Runnable() {
			@Override
			public void run() {
				_text.projectRef = new WeakReference<>(ProjectManager.getCurrent());
				_text.clipRef = new WeakReference<StoryModel.Scene>(scene);
				_text.setText(scene.content);
			}
		});

		overlay = _text;
		overlay.setVisibility(this.visible ? View.VISIBLE : View.INVISIBLE);

		// Show first frame
		VideoPlayer.VideoFrame frame = null;

		if (isMediaValid()) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {

				// A temporary player decodes the frame at time 0 with the scene's settings.
				// videoReader is nulled again afterwards so that begin and resume start clean.
				videoReader = new VideoPlayer(this);
				retriever.setDataSource(AppUtils.getStoragePath(videoPath));
				Bitmap bitmap = retriever.getFrameAtTime(0);
				videoReader.configure(scene.playerSettings);
				videoReader.setAudio(AppUtils.getStoragePath(audioPath));
				frame = videoReader.decodeFrame(bitmap, 0);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); } // throws since API 29
				videoReader = null;
			}
		}

		// With no decoded frame, a null bitmap and an empty Quad are applied instead.
		if (frame == null) {
			applyFrame(null, 0, new Quad());
		} else {
			showFrame(frame);
		}

		// The music is only prepared here; playback starts when resume() calls resumeBgm.
		VideoScene.playBgm(bgmName, bgmLooping);
	}

	//------------------------------------------------------------------------------------------------
	//
	// Properties
	//
	//------------------------------------------------------------------------------------------------

	private View overlay;
	/**
	 * A storage-relative path that must be set before attachTo, begin or getDuration; isMediaValid
	 * checks it.
	 */
	public String videoPath;
	public String audioPath;
	private ViewGroup container;
	public StoryModel.Scene scene;
	private MediaPlayer audioPlayer;

	/**
	 * A cached duration in milliseconds, where 0 means not known yet.
	 */
	private long duration;

	private boolean visible;

	//----------------------------------------------------------------------------
	//
	// Static
	//
	//----------------------------------------------------------------------------

	private static Bitmap placeholderBitmap;

	//----------------------------------------------------------------------------

	private static Bitmap loadPlaceholder() {
		// The placeholder is decoded once from app resources and shared by every scene;
		// MainActivity.activity must be set by then.
		if (placeholderBitmap == null) {
			placeholderBitmap = BitmapFactory.decodeResource(MainActivity.activity.getResources(),
					R.drawable.question_mark);
		}
		return placeholderBitmap;
	}
}
