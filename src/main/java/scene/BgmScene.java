/*
 * Keeps the background music for a sequence of scenes and the hooks that subclasses fill in for
 * preview and export. All scenes share one static MediaPlayer and its current path. playBgm
 * prepares a track, and resumeBgm and pauseBgm start and stop it. For export, encode loads the
 * static BgmTrack and then calls renderFrame, which a subclass overrides. bgmTrack and bgmPosition
 * carry the music timing from one encoded scene to the next until resetBgm clears them.
 */
package scene;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.ViewGroup;

import com.beltato.moooplus.AppUtils;

import media.AudioSink;
import audio.AudioDecoder;
import audio.BgmTrack;

import java.io.File;
import java.lang.ref.WeakReference;

public class BgmScene {
	
	public interface CompletionListener {
		void onCompleted(BgmScene scene);
	}
	
	public interface ProgressListener {
		void onEncoded(BgmScene scene);
		void onProgress(BgmScene scene, long milliseconds);
	}
	
	// BGM
	private static MediaPlayer bgmPlayer;
	/**
	 * Storage-relative path of the prepared track, or null when none is loaded; pauseBgm and
	 * resumeBgm do nothing while it is null.
	 */
	private static String bgmPath;
	
	static BgmTrack bgmTrack;
	/**
	 * Milliseconds of music position carried between consecutive encoded scenes, updated by
	 * applyBgmTiming.
	 */
	static long bgmPosition;
	
	boolean paused = false;
	
	// Scene
	public String sceneName;
	public WeakReference<CompletionListener> listener;
	
	//------------------------------------------------------------------------------------------------
	//
	// Public methods
	//
	//------------------------------------------------------------------------------------------------
	
	public BgmScene() {
		bgmName = null;
		// Music loops by default; a subclass may copy its own setting over this value.
		bgmLooping = true;
	}

	public void begin() {
	}

	public void resume() {
		resumeBgm();
	}

	public void pause() {
		pauseBgm();
	}
	
	public void release() {
	}
	
	public Bitmap getThumbnail() {
		return null;
	}
	
	public long getDuration() {
		return 0;
	}
	
	public void attachTo(ViewGroup container) {
	}
	
	protected void renderFrame(AudioSink sink, long offset) {
	}
	
	protected void seekTo(long ms) {
	}
	
	public void encode(AudioSink sink, long offset) {
		
		// The track is reloaded on every encode call, so applyBgmTiming in renderFrame always sees
		// a loaded track when bgmName is set. A load failure is only printed, and encoding
		// continues.
		if (bgmName != null) {
			if (bgmTrack == null)
				bgmTrack = new BgmTrack();
			try {
				Log.d("ASS", "Load bgm from " + bgmName);
				bgmTrack.load(new File(AppUtils.getStoragePath(bgmName)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		renderFrame(sink, offset);

		// listener is typed as CompletionListener, so progress is reported only when the same
		// object also implements ProgressListener.
		if (listener != null && listener.get() != null) {
			if (listener.get() instanceof ProgressListener) {
				((ProgressListener)listener.get()).onEncoded(this);
			}
		}
	}

	public void markPaused() {
		paused = true;
		pauseBgm();
	}

	//------------------------------------------------------------------------------------------------
	//
	// Packaged methods
	//
	//------------------------------------------------------------------------------------------------

	public static void playBgm(String path, boolean looping) {
		// The player is created lazily at half volume, and again after stopBgm has nulled it.
		if (bgmPlayer == null) {
			bgmPlayer = new MediaPlayer();
			bgmPlayer.setVolume(0.5f, 0.5f);
		}
		// A path equal to the current one, ignoring case, leaves the running player untouched. The
		// track is only prepared here; resumeBgm starts it.
		if (path == null || !path.equalsIgnoreCase(bgmPath)) {
			bgmPath = path;
			try {
				if (bgmPlayer.isPlaying())
					bgmPlayer.stop();
				// If the file is missing, the player stays stopped on its previous source and no
				// track is set, so resume leaves it stopped.
				if (AppUtils.storageFileExists(path)) {
					bgmPlayer.reset();
					bgmPlayer.setDataSource(AppUtils.getStoragePath(path));
					bgmPlayer.setLooping(looping);
					bgmPlayer.prepare();
				} else
					bgmPath = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void resetBgm() {
		bgmTrack = null;
		bgmPosition = 0;
	}
	
	static void pauseBgm() {
		if (bgmPath != null && bgmPlayer != null) {
			if (bgmPlayer.isPlaying()) {
				bgmPlayer.pause();
			}
		}
	}

	static void resumeBgm() {
		if (bgmPath != null && bgmPlayer != null) {
			if (!bgmPlayer.isPlaying()) {
				bgmPlayer.start();
			}
		}
	}
	
	/**
	 * If stop() throws, the fields are left set because the nulling lines are skipped.
	 */
	public static void stopBgm() {
		try {
			if (bgmPlayer != null) {
				bgmPlayer.stop();
				bgmPlayer = null;
				bgmPath = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//------------------------------------------------------------------------------------------------
	//
	// Internal methods
	//
	//------------------------------------------------------------------------------------------------

	void applyBgmTiming(AudioDecoder decoder) {
		long duration = getDuration();
		Log.d("ASS", "bgm time before = " + bgmPosition);
		Log.d("ASS", "duration = " + duration);
		if (bgmName != null) {
			// Calculate offset
			decoder.seekBgm(bgmTrack, -bgmPosition / 1000.0f);
			// Example: with a duration of 5000 and an offset of 3000, the decoder is seeked to 3.0
			// s and bgmPosition becomes 2000. With an offset of 6000, bgmPosition instead grows by
			// 5000.
			long offset = bgmTrack.position() - bgmPosition;
			Log.d("ASS", "offset = " + offset);
			if (offset < duration) {
				decoder.seekBgm(bgmTrack, offset / 1000.0f);
				bgmPosition = duration - offset;
			} else {
				// Move position
				bgmPosition += duration;
			}
		}
		Log.d("ASS", "bgm time after = " + bgmPosition);
	}
	
	//------------------------------------------------------------------------------------------------
	//
	// Properties
	//
	//------------------------------------------------------------------------------------------------
	
	// Sound
	public String bgmName;
	/**
	 * Passed to playBgm as its looping flag.
	 */
	boolean bgmLooping;
}
