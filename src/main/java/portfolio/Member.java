/*
 * Holds one person's profile fields and keeps the views that display that person up to date.
 * showOn registers an ImageView under a weak reference and shows the cached PNG under "Thumbs/" if
 * there is one. Otherwise it shows a shared default bitmap and starts a ThumbLoader, but only when
 * the loading flag shows none is already running. The loader downloads the photo in the
 * background, writes it to the cache or falls back to the cached file or the default, and then
 * refreshImages posts the result to every live registered view. setFullName pushes the new name to
 * the text views in textViews.
 */
package portfolio;

import activity.MainActivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.PathUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class Member {
	public String fullName;
	public String role;
	public String photo;
	public String email;
	public String username;
	public String country;
	public String school;
	public int userId;
	public boolean enabled;
	public JSONObject details;
	public ArrayList<Hashtable<String, String>> entries;
	/**
	 * Held weakly so a registered view can still be garbage-collected; dead entries are dropped
	 * during a refresh.
	 */
	private ArrayList<WeakReference<ImageView>> imageViews = new ArrayList<WeakReference<ImageView>>();
	private ArrayList<WeakReference<TextView>> textViews = new ArrayList<WeakReference<TextView>>();
	/**
	 * Set in showOn and reset in applyBitmap, so repeated showOn calls during a download start no
	 * second ThumbLoader.
	 */
	private boolean loading = false;
	/**
	 * Shared by all members; decoded once by defaultBitmap and reused afterwards.
	 */
	private static Bitmap defaultPhoto;

	public Member() {
		enabled = true;
	}

	/**
	 * Walks backwards so removing a dead reference does not shift entries not yet visited. Each
	 * update is posted to the view's own thread, and a null thumb shows the default photo. The
	 * list is cleared afterwards, so a view gets one update per showOn registration.
	 */
	private void refreshImages(final Bitmap thumb) {
		for (int i = imageViews.size() - 1; i >= 0; i--) {
			WeakReference<ImageView> ref = imageViews.get(i);
			if (ref.get() == null) {
				imageViews.remove(ref);
			} else {
				final ImageView imageView = ref.get();
				imageView.post(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(thumb == null ? defaultBitmap(imageView.getContext()) : thumb);
					}
				});
			}
		}
		imageViews.clear();
	}

	/**
	 * Decodes the default photo resource on the first call and returns the cached bitmap on every
	 * later call.
	 */
	private static Bitmap defaultBitmap(Context context) {
		if (defaultPhoto == null) {
			defaultPhoto = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_photo);
		}
		return defaultPhoto;
	}

	/**
	 * Uses the same backward walk as refreshImages, but keeps the live references, so a later
	 * setFullName reaches the same views again.
	 */
	private void refreshTexts() {
		for (int i = textViews.size() - 1; i >= 0; i--) {
			WeakReference<TextView> ref = textViews.get(i);
			if (ref.get() == null) {
				textViews.remove(ref);
			}
			else {
				final TextView textView = ref.get();
				textView.post(new Runnable() {
					@Override
					public void run() {
						textView.setText(fullName);
					}
				});
			}
		}
	}

	/**
	 * Raw AsyncTask: the member set in the background step is read again in onPostExecute on the
	 * main thread.
	 */
	private static class ThumbLoader extends AsyncTask {
		Member member;

		/**
		 * Returns null when the member has no photo. A network or decode failure is logged and
		 * leaves bitmap null, so the cache fallback below handles it.
		 */
		protected Bitmap downloadThumb(Member... param) {
			member = param[0];
			if (member.photo == null) return null;
			String url = Network.encodeSpaces(member.photo);
			Log.d("ASS", "Download bitmap from " + url);

			InputStream is = null;
			Bitmap bitmap = null;
			try {
				URLConnection conn = new URL(url).openConnection();
				is = Network.openFollowingRedirects(conn).stream;
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				Log.e("Error", String.valueOf(e.getMessage()));
				e.printStackTrace();
			}

			String thumbPath = "Thumbs/" + PathUtils.getFileName(member.photo);

			// A failed download falls back to the previously cached file, or else to the default
			// bitmap, which is decoded through MainActivity.context.
			if (bitmap == null) {
				Log.d("ASS", "Thumb null!");
				if (AppUtils.storageFileExists(thumbPath)) {
					bitmap = BitmapFactory.decodeFile(AppUtils.getStoragePath(thumbPath));
				} else {
					bitmap = Member.defaultBitmap(MainActivity.context);
				}
			}

			else {
				// A good download replaces the cached copy. The quality argument 90 has no effect
				// because PNG is lossless. A write failure is logged, and the bitmap is still
				// returned.
				if (AppUtils.storageFileExists(thumbPath))
					AppUtils.deleteStorageFile(thumbPath);

				try {
					FileOutputStream fos = new FileOutputStream(AppUtils.getStoragePath(thumbPath));
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return bitmap;
		}

		/**
		 * Runs on the main thread. A null result (no photo) makes refreshImages show the default,
		 * and clearing loading lets the next showOn start a new download.
		 */
		protected void applyBitmap(Bitmap bitmap) {
			Log.d("ASS", "Post execute!");
			member.refreshImages(bitmap);
			member.loading = false;
		}

		@Override
		protected Object doInBackground(Object[] args) {
			return downloadThumb((Member[])args);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyBitmap((Bitmap) result);
		}
	}

	/**
	 * Decodes the cached thumbnail if the file exists; returns null otherwise, without touching
	 * the network.
	 */
	public Bitmap loadThumb() {
		String thumbPath = "Thumbs/" + PathUtils.getFileName(photo);
		if (AppUtils.storageFileExists(thumbPath)) {
			return BitmapFactory.decodeFile(AppUtils.getStoragePath(thumbPath));
		}
		return null;
	}

	/**
	 * With a cached thumb, every registered view is refreshed and no download starts. Otherwise
	 * this view shows the default at once while the download runs.
	 */
	public void showOn(ImageView imageView) {
		imageViews.add(new WeakReference<ImageView>(imageView));


		Bitmap thumb = loadThumb();
		if (thumb != null) {
			refreshImages(thumb);
			return;
		}
		else {
			imageView.setImageBitmap(defaultBitmap(imageView.getContext()));
		}

		if (!loading) {
			loading = true;
			new ThumbLoader().execute(new Member[]{this});
		}
	}

	/**
	 * Sets the name once and does not register the view, so a later setFullName does not update
	 * it.
	 */
	public void bindText(TextView textView) {
		textView.setText(fullName);
	}

	public void setFullName(String str) {
		fullName = str;
		refreshTexts();
	}

	public boolean isTeacher() {
		// Case-sensitive match; a null role gives false.
		return role != null && role.equals("teacher");
	}

	/**
	 * Whether this member may share and reward videos; teachers can.
	 */
	public boolean canShare() {
		return isTeacher();
	}

	public boolean hasEntries() {
		// False for both a null list and an empty list.
		return entries != null && entries.size() > 0;
	}
}
