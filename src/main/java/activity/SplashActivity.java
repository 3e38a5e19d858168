/*
 * Launch screen that starts OpenCV when the class loads, asks for missing runtime permissions on
 * start, then prepares storage and hands over to the next screen. startApp resets the tmp folder,
 * creates storage folders, and writes model files, a mask and a video out of raw resources. It
 * then tries to log in with a JSON value saved in preferences. LoginTask reports back through
 * onSuccess or onError, and each opens its screen and finishes the splash. startOffline sets up a
 * guest session with a local team, and extractStories unpacks the bundled stories.
 */
package activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import app.network.LoginTask;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.Session;

import portfolio.Member;
import portfolio.Team;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;

public class SplashActivity extends Activity implements LoginTask.LoginListener {
	/**
	 * Acts only when the Stories directory exists and is empty. It copies stories.zip from assets,
	 * unzips it into Stories, deletes the zip, and copies story.json into app-private files.
	 */
	private void extractStories() {
		File storiesDir = new File(AppUtils.getStoragePath("Stories"));
		if (storiesDir.isDirectory()) {
			String[] files = storiesDir.list();
			// A null listing, which File.list returns on an I/O error, skips extraction.
			if (files != null && files.length == 0) {
				File zipFile = new File(storiesDir, "stories.zip");
				AppUtils.copyAsset("stories.zip", zipFile, getAssets());
				AppUtils.unzip(zipFile.getPath(), "Stories");
				zipFile.delete();

				// Copy story.json
				try {
					InputStream is = getAssets().open("story.json");
					FileOutputStream fo = openFileOutput("story.json", MODE_PRIVATE);
					byte[] data = new byte[1024];
					int count;

					while ((count = is.read(data)) != -1) {
						// writing data to file
						fo.write(data, 0, count);
					}
					is.close();
					fo.flush();
					fo.close();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
	}

	// OpenCV
	static {
		// Runs once when the class loads, before any instance. The result is only logged, and the
		// app continues either way.
		boolean b = OpenCVLoader.initDebug();
		Log.d("OpenCV", b ? "OpenCV: Init success!!" : "OpenCV: Init error!!");
	}

	void checkPermissions() {
		// Check permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ArrayList<String> requestPermissions = new ArrayList<>();
			String[] permissions = new String[] {
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO,
				Manifest.permission.INTERNET,
				Manifest.permission.WAKE_LOCK
			};
			for (String permission : permissions) {
				if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions.add(permission);
				}
			}
			if (requestPermissions.size() > 0) {
				// Returns here; startApp then runs from onRequestPermissionsResult once the user
				// answers.
				requestPermissions(requestPermissions.toArray(new String[0]), 1000);
				return;
			}
		}
		startApp();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1000 is handled. startApp runs whether or not each permission was
		// granted.
		if (requestCode == 1000) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startApp();
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The splash finishes once it hands over to the next screen, so this runs once per launch.
		checkPermissions();
	}

	void startApp() {
		// Deleting and recreating tmp leaves it empty on each launch.
		AppUtils.deleteStoragePath("tmp");
		AppUtils.createStorageDir("tmp");
		AppUtils.createStorageDir("Stories");
		AppUtils.createPublishedVideoDir();

		// Production folder
		AppUtils.createStorageDir("Published Project");

		// Thumbs
		AppUtils.createStorageDir("Thumbs");

		// Copy model, images, etc...
		copyModelFiles();

		// Copy video
		File videoFile = new File(AppUtils.getStoragePath("animu.mp4"));
		try {
			InputStream videoStream = getResources().openRawResource(R.raw.animu);
			// A stored copy whose length differs from the count available() reports for the
			// resource is deleted, so it is written again below.
			if (videoFile.exists() && videoFile.length() != videoStream.available()) {
				videoFile.delete();
			}
			if (!videoFile.exists()) {
				FileOutputStream vidfos = new FileOutputStream(videoFile);
				byte[] vidbuffer = new byte[1024];
				int len;
				while ((len = videoStream.read(vidbuffer)) > 0) vidfos.write(vidbuffer, 0, len);
				vidfos.close();
			}
			videoStream.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		if ("mooo".equals("bundle")) {
			extractStories();	// Unzip stories
			startOffline();
			return;
		}

		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			// The autoLogin preference holds the login as JSON text. Any exception from parsing it
			// or starting the login opens the login screen instead.
			String login = mPrefs.getString("autoLogin", null);
			LoginTask loginTask = new LoginTask(this, this);
			loginTask.startLogin(new JSONObject(login));
		} catch (Exception ex) {
			ex.printStackTrace();
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
	}

	void startOffline() {
		// Clears the token and email and replaces the groups with one local team read from or
		// stored in localclass.json. It sets a guest user and a null base URL before opening the
		// main screen.
		Session.getInstance().authToken = null;
		Session.getInstance().email = null;
		Session.getInstance().groups = new ArrayList<>();

		// Generate new class and store JSON to local json
		File jsonFile = new File(getFilesDir(), "localclass.json");
		Team team = Team.createLocal(jsonFile);
		Session.getInstance().groups.add(team);

		Member member = new Member();
		member.fullName = "Guest";
		member.role = "Anon";
		Session.getInstance().currentUser = member;
		Network.setBaseUrl(null);

		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	void copyModelFiles() {
		try {
			// One try covers all the copies, so the first failure skips every later file. Each
			// file is overwritten on every launch.
			AppUtils.createStorageDir("");

			// Copy Haar model
			InputStream ins = getResources().openRawResource(R.raw.haarcascade_frontalface_alt);
			File outFile = new File(AppUtils.getStorageDir(), "haarcascade_frontalface_alt.xml");
			FileOutputStream os = new FileOutputStream(outFile);
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = ins.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
			ins.close();
			os.close();
			Log.d("ASS", "Haar file = "+outFile.length());

			// Copy Facetracker model
			ins = getResources().openRawResource(R.raw.ft);
			outFile = new File(AppUtils.getStorageDir(), "ft.dat");
			os = new FileOutputStream(outFile);
			buffer = new byte[4096];
			while ((bytesRead = ins.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
			ins.close();
			os.close();
			Log.d("ASS", "Ft file = "+outFile.length());

			// Copy default mask
			ins = getResources().openRawResource(R.raw.facemask);
			outFile = new File(AppUtils.getStorageDir(), "facemask.png");
			os = new FileOutputStream(outFile);
			buffer = new byte[4096];
			while ((bytesRead = ins.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
			ins.close();
			os.close();

			// Create .nomedia
			outFile = new File(AppUtils.getStoragePath(".nomedia"));
			if (!outFile.exists()) {
				outFile.createNewFile();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//==========================================
	//			LoginListener implementation
	//==========================================

	@Override
	public void onLoginStarted() {
	}

	@Override
	public void onSuccess(LoginTask loginTask) {
		// Login succeeded, so the main screen opens and the splash closes, keeping it out of the
		// back stack.
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	@Override
	public void onError(Exception ex) {
		// Any login failure falls back to the login screen and closes the splash.
		ex.printStackTrace();
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
}
