/*
 * Drives the login screen. On each start it drops the session's user, restores or clears the
 * remembered form, picks a random color theme and, outside the playtime build, plays a random
 * character animation that slides across the panel. A login by password or by scanned QR code runs
 * through LoginTask, which reports back through onLoginStarted, onSuccess and onError. On success,
 * a disabled account is first asked to activate, then finishLogin stores auto-login data and opens
 * MainActivity. With the offline switch off, login skips the network and builds a local guest
 * session instead. Tapping the logo plays a video overlay that the back button dismisses.
 */
package activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.SwitchCompat;

import app.network.LoginTask;
import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.Session;
import portfolio.Member;
import portfolio.Team;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONObject;

public class LoginActivity extends Activity implements LoginTask.LoginListener {

    EditText usernameField, passwordField;
    SwitchCompat rememberSwitch, offlineSwitch;
    ImageView characterImage;

    /**
     * Shown one at a time by the offline switch: onlineView while it is checked, offlineView while
     * it is not.
     */
    View offlineView, onlineView;
    ImageButton passwordToggle;

    /**
     * Picks one index from 0 to 3 and uses it for every themed element, so the root background,
     * panel drawable, switch tracks, both button images and label colors always match; for example
     * index 2 selects the third color, login_3 and the green button images.
     */
    void randomizeTheme() {
        int colors[] = {0xFF27C3F3, 0xFFFEDE00, 0xFF08BC15, 0xFFFF75A6};
        int index = new Random().nextInt(colors.length);

        ViewGroup panel = (ViewGroup) findViewById(R.id.view_panel);
        View root = panel.getRootView();
        root.setBackgroundColor(colors[index]);
        panel.setBackgroundResource(new int[]{R.drawable.login_1, R.drawable.login_2, R.drawable.login_3, R.drawable.login_4}[index]);

        // The checked state is listed first because a ColorStateList uses the first matching
        // entry; the empty state set matches anything, so an unchecked switch falls back to the
        // fixed second color.
        rememberSwitch.setTrackTintList(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{colors[index], 0xFFCCCCCC}
        ));
        offlineSwitch.setTrackTintList(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{colors[index], 0xFFCCCCCC}
        ));

        ((ImageButton) findViewById(R.id.button_qr)).setImageResource(new int[]{
                R.drawable.button_qr_blue,
                R.drawable.button_qr_yellow,
                R.drawable.button_qr_green,
                R.drawable.button_qr_pink
        }[index]);
        ((ImageButton) findViewById(R.id.button_login)).setImageResource(new int[]{
                R.drawable.button_login_blue,
                R.drawable.button_login_yellow,
                R.drawable.button_login_green,
                R.drawable.button_login_pink
        }[index]);

        for (TextView label: new TextView[]{
                (TextView) findViewById(R.id.label_username),
                (TextView) findViewById(R.id.label_password),
                (TextView) findViewById(R.id.label_remember),
                (TextView) findViewById(R.id.label_offline),
                (TextView) findViewById(R.id.label_offline2),
        }) {
            // Labels are dark only on the first theme color and light on the other three.
            label.setTextColor(index == 0 ? 0xFF000000 : 0xFFFFFFFF);
        }
    }

    /**
     * Overlay video from the layout; its parent is the container that is shown and hidden, and
     * when the layout has no such view playVideo does nothing.
     */
    VideoView videoView;

    void playVideo() {
        if (videoView == null)
            return;
        View container = (View) videoView.getParent();

        container.setVisibility(View.VISIBLE);
        // The container takes its place but stays transparent until the player is prepared, so no
        // empty frame shows before playback.
        container.setAlpha(0);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Rewinds so a replay starts from the first frame, then reveals the container.
                videoView.seekTo(0);
                container.setAlpha(1);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                container.setVisibility(View.GONE);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("ERRUR", "Video Error: " + what + "/" + extra);
                container.setVisibility(View.GONE);
                // Returning true marks the error as handled, so the completion listener is not
                // also invoked.
                return true;
            }
        });
        // Points at the raw resource named animu inside this app's own package.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/raw/animu");
        videoView.setVideoURI(uri);
        videoView.start();
    }

    /**
     * Loads numbered PNG frames from assets/animation/<name>/<name>1.png onward into a looping
     * AnimationDrawable, then slides the character image across its parent from right to left; an
     * index outside 0 to 8 returns without doing anything. Cases that set nothing keep the
     * defaults of 3 frames at 150 ms each.
     */
    void playAnimation(int index) {
        String path = null;
        String order = null;
        int count = 3, frameDuration = 150;

        // Each case names the asset folder and may override frame count, frame duration and an
        // explicit play order.
        switch (index) {
            case 0:
                path = "bird";
                // Zero-based indexes into the loaded frames, played forward then back, so six bird
                // frames give a ten-step loop lasting 10 × 200 = 2000 ms.
                order = "0,1,2,3,4,5,4,3,2,1";
                frameDuration = 200;
                count = 6;
                break;
            case 1:
                path = "g";
                count = 10;
                frameDuration = 100;
                break;
            case 2:
                path = "bear";
                frameDuration = 100;
                count = 4;
                break;
            case 3:
                path = "cat";
                count = 8;
                break;
            case 4:
                path = "deer";
                frameDuration = 200;
                break;
            case 5:
                path = "fish";
                order = "0,1,2,1";
                frameDuration = 200;
                break;
            case 6:
                path = "lion";
                count = 10;
                break;
            case 7:
                path = "ostrich";
                frameDuration = 100;
                count = 8;
                break;
            case 8:
                path = "rhino";
                count = 4;
                break;
            default:
                return;
        }
        ArrayList<Drawable> frames = new ArrayList<>();


        // File numbers start at 1 while list positions start at 0, so bird1.png becomes frame 0. A
        // frame that fails to open is logged and skipped, leaving the list shorter.
        for (int i = 1; i <= count; i++) {
            InputStream in = null;
            try {
                in = getAssets().open("animation/" + path + "/" + path + i + ".png");
                frames.add(BitmapDrawable.createFromStream(in, null));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream is closed whether or not decoding succeeded.
                try {
                    if (in != null)
                        in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        AnimationDrawable animator = new AnimationDrawable();
        // Without an order string each frame plays once in file order; with one, frames may
        // repeat, as in the fish order 0,1,2,1.
        if (order == null) {
            for (Drawable frame : frames)
                animator.addFrame(frame, frameDuration);
        } else {
            for (String f : order.split(",")) {
                int j = Integer.parseInt(f);
                animator.addFrame(frames.get(j), frameDuration);
            }
        }
        animator.setOneShot(false);
        characterImage.setImageDrawable(animator);
        animator.start();
        // The logo stays hidden while the character crosses and fades back in over 1000 ms when
        // the slide ends.
        findViewById(R.id.login_btn_logo).setAlpha(0);

        // Posted so it runs after layout, when the image and parent widths are known.
        characterImage.post(new Runnable() {
            @Override
            public void run() {
                float w = characterImage.getWidth();
                float pw = ((View) characterImage.getParent()).getWidth();

                // The starting offset pushes the image fully past the right edge of its parent,
                // and the animation ends at the mirrored offset past the left edge.
                float x = (w + pw) / 2;
                characterImage.setTranslationX(x);

                // The duration divisor simplifies to w / 2500, so the slide takes 2500 × (w + pw)
                // / w ms; an image 200 px wide in a 1000 px parent gives 2500 × 1200 / 200 = 15000
                // ms, after a 500 ms delay.
                characterImage.animate()
                        .translationX(-x)
                        .setDuration((int) ((w + pw) / (pw * 2 / 5000 * w / pw)))
                        .setStartDelay(500)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                findViewById(R.id.login_btn_logo).animate().alpha(1).setDuration(1000).start();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
            }
        });

    }

    @Override
    public void onLoginStarted() {
        // Kept in progressDialog so onSuccess or onError can dismiss it; the user cannot cancel
        // it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.login_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    void playRandomAnimation() {
        // Math.random() is below 1, so the cast yields 0 through 8, exactly the cases
        // playAnimation handles.
        playAnimation((int) (Math.random() * 9));
    }

    ProgressDialog progressDialog;

    /**
     * Request code onActivityResult matches to recognise the QR screen's result.
     */
    static final int REQUEST_QR_CODE = 100;

    /**
     * The playtime build goes to onSessionReady; any other build only plays a random character
     * animation.
     */
    void startLoginFlow() {
        if (AppUtils.isPlaytimeBuild()) {
            onSessionReady();
        } else {
            playRandomAnimation();
        }
    }

    void onSessionReady() {

    }

    /**
     * Clears any stored auto-login first, then stores the result as JSON only when the session
     * reports it is not verified and a result exists; guest mode passes null, so it leaves no
     * auto-login behind. Finishing after starting MainActivity keeps back from returning here.
     */
    void finishLogin(JSONObject result) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("autoLogin");
        if (Session.getInstance().isNotVerified() && result != null) {
            editor.putString("autoLogin", result.toString());
        }
        editor.apply();

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onSuccess(LoginTask login) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Final because the activation path uses it in a later callback, after this method has
        // returned.
        final JSONObject result = login.getCredentials();

        Member currentUser = Session.getInstance().currentUser;
        // A user whose account is not enabled is asked to activate it before entering; a null user
        // goes straight in.
        if (currentUser != null && !currentUser.enabled) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.activate_subscription)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Runs off the main thread with the session's auth headers and
                                    // an empty form; onPostExecute then completes the login on the
                                    // main thread.
                                    Network.postEncoded(AppUtils.serverUrl + "/api/v3/activate", new Hashtable<String, String>(), Session.buildAuthHeaders());
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void unused) {
                                    finishLogin(result);
                                }
                            }.execute();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining resets the session and leaves the user on the login
                            // screen.
                            Session.reset();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                     .show();
        } else {
            finishLogin(result);
        }
    }

    @Override
    public void onError(Exception e) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // The exception's message becomes the dialog text as it is.
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(e.getMessage())
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Builds a session with no token or email, one local group backed by localclass.json in the
     * app's files directory and a guest member, then clears the network base URL before entering
     * the app.
     */
    void enterGuestMode() {
        Session.getInstance().authToken = null;
        Session.getInstance().email = null;
        Session.getInstance().groups = new ArrayList<>();
        File localClassData = new File(getFilesDir(), "localclass.json");
        Session.getInstance().groups.add(Team.createLocal(localClassData));

        Member guestUser = new Member();
        guestUser.fullName = "Guest";
        guestUser.role = "Anon";
        Session.getInstance().currentUser = guestUser;
        Network.setBaseUrl(null);
        finishLogin(null);
    }

    /**
     * Saves the remember switch state and, when it is on, the current field text; turning it off
     * deletes both stored values. Also called from onStop, so the form is saved whenever the
     * screen leaves view; the view argument is not used.
     */
    public void toggleSwitch(View view) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean("rememberLogin", rememberSwitch.isChecked());
        if (rememberSwitch.isChecked()) {
            editor.putString("loginUsername", usernameField.getText().toString());
            editor.putString("loginPassword", passwordField.getText().toString());
        } else {
            editor.remove("loginUsername");
            editor.remove("loginPassword");
        }
        editor.apply();
    }

    public void togglePassword(View view) {
        // The button's selected state records whether the password is shown as plain text.
        if (passwordToggle.isSelected()) {
            passwordToggle.setSelected(false);
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            passwordToggle.setSelected(true);
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
    }

    public void login(View view) {
        // A checked offline switch means online mode, so an unchecked one enters the local guest
        // session without contacting the server; a layout without the switch always takes the
        // online path.
        if (offlineSwitch != null && !offlineSwitch.isChecked()) {
            enterGuestMode();
            return;
        }
        // Trimmed text is written back into the fields, so what the user sees matches what is sent
        // and what toggleSwitch later saves.
        usernameField.setText(usernameField.getText().toString().trim());
        passwordField.setText(passwordField.getText().toString().trim());
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        // A single digit as username with no password previews that character animation.
        if (username.length() == 1 && password.length() == 0 && Character.isDigit(username.charAt(0))) {
            playAnimation(Integer.parseInt(username));
            return;
        }

        // LoginTask reports progress and outcome to this activity through its LoginListener
        // callbacks.
        new LoginTask(this, this).loginWithPassword(username, password);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a successful QR result with a non-null data URI starts a login, and the URI's
        // string form is passed on as the QR payload.
        if (requestCode == REQUEST_QR_CODE && resultCode == RESULT_OK) {
            Uri uri = resultData.getData();
            if (uri == null)
                return;
            Log.d("ASS", "Login with QR: " + uri.toString());
            new LoginTask(this, this).loginWithQrCode(uri.toString());
        }
    }

    public void qr(View view) {
        Intent intent = new Intent(this, QRActivity.class);
        startActivityForResult(intent, REQUEST_QR_CODE);
    }

    @Override
    public void onBackPressed() {
        // While the video overlay is showing, back stops and hides it instead of leaving the
        // screen.
        View container = (View) videoView.getParent();
        if (container.getVisibility() == View.VISIBLE) {
            videoView.stopPlayback();
            videoView.suspend();
            container.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameField = findViewById(R.id.login_field_username);
        passwordField = findViewById(R.id.login_field_password);
        passwordToggle = findViewById(R.id.login_button_password);
        // Focusing or tapping the password field wipes it, so a remembered password gets replaced
        // rather than edited.
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    passwordField.setText("");
                }
            }
        });
        passwordField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordField.setText("");
            }
        });

        characterImage = findViewById(R.id.login_image_chara);

        TextView versionLabel = findViewById(R.id.login_text_version);
        if (versionLabel != null) {
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                // Fills the version string resource with the version name and code; a lookup
                // failure only leaves the label as it was.
                versionLabel.setText(getString(R.string.version, info.versionName, info.versionCode));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        View logo = findViewById(R.id.login_btn_logo);
        if (logo != null) {
            // The logo's parent is made clickable so a tap anywhere in it starts the video.
            ViewGroup logoContainer = (ViewGroup) logo.getParent();
            logoContainer.setClickable(true);
            logoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVideo();
                }
            });
        }

        rememberSwitch = findViewById(R.id.switch_remember);
        offlineSwitch = findViewById(R.id.switch_offline);
        if (offlineSwitch != null) {
            // Checked means online mode, and the label and both views change together. The
            // listener reads offlineView and onlineView only when it fires, so assigning them just
            // below works as long as the switch does not change first.
            offlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((TextView) findViewById(R.id.label_offline)).setText(isChecked ? R.string.online_mode : R.string.offline_mode);
                    offlineView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                    onlineView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            });
        }
        offlineView = findViewById(R.id.view_offline);
        onlineView = findViewById(R.id.view_online);

        videoView = findViewById(R.id.login_video_animu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any previous user and email are dropped each time the screen becomes visible.
        Session.getInstance().currentUser = null;
        Session.getInstance().email = null;
        if (!AppUtils.isPlaytimeBuild()) {
            passwordToggle.setSelected(false);
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            rememberSwitch.setChecked(pref.getBoolean("rememberLogin", false));
            if (rememberSwitch.isChecked()) {
                usernameField.setText(pref.getString("loginUsername", ""));
                passwordField.setText(pref.getString("loginPassword", ""));
            } else {
                usernameField.setText("");
                passwordField.setText("");
            }

            // Visibility is also set directly because setChecked fires the listener only when the
            // state actually changes.
            offlineSwitch.setChecked(true);
            onlineView.setVisibility(View.VISIBLE);
            offlineView.setVisibility(View.GONE);
        }

        // The theme is chosen after the form is restored, then the login flow starts.
        randomizeTheme();

        startLoginFlow();
    }

    @Override
    protected void onStop() {
        // Persists the remember-me state and credentials whenever the screen stops.
        toggleSwitch(rememberSwitch);
        super.onStop();
    }

    public void privacyPolicy(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Opens the privacy policy in whatever app handles a web link.
        i.setData(Uri.parse("https://portal.example/privacy-policy"));
        startActivity(i);
    }
}
