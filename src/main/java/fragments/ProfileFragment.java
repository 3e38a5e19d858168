/*
 * Shows and edits the signed-in member's profile, which comes from the session. onResume fills the
 * fields and places a fresh camera preview behind the photo. The photo button starts a countdown
 * and the preview; when capture stops, a white flash plays, and onFrame has meanwhile kept the
 * latest frame. Submit checks the inputs and saves on a background task: it writes name and email
 * into the session member, crops the frame to a square PNG and uploads it, then posts the profile.
 * The result is shown on the UI thread and the host is notified. A separate dialog changes the
 * password after checking the old one with the server.
 */
package fragments;

import activity.MainActivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import camera.StrokeRecorder;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.CountdownLabel;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.Quad;
import com.beltato.moooplus.Session;

import upload.ImageUploader;
import portfolio.Member;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Fragment that allows a user see/edit his/her profile information.
 *
 */
public class ProfileFragment extends androidx.fragment.app.Fragment
        implements FragmentCallback,  StrokeRecorder.QrDetectListener {
    /**
     * Lets the host activity learn that a profile save succeeded; onAttach picks the host up when
     * it implements this.
     */
    public interface OnProfileUpdatedListener {
        void onProfileUpdated();
    }
    /**
     * Set only when the attaching context implements the listener and cleared in onDetach, so it
     * is null at other times.
     */
    private WeakReference<OnProfileUpdatedListener> callbackRef;

    /**
     * Newly captured photos.
     */
    private Bitmap photoBitmap;

    // UI elements.
    private TextView usernameText;      //account username
    private EditText nameField;         //full name
    private EditText emailField;        //current email address
    private ImageView photoView;        //user photo
    private ImageButton photoButton;    //camera button (for capturing new photo)
    private TextView schoolText;        //school
    private TextView classText;         //classes (if applicable)
    private TextView classLabelText;    //text label showing singular/plural classes
    private View passwordView;          //view for entering old+new passwords
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    /**
     * A new one is made on every onResume and it is released and nulled in onPause, so code that
     * runs outside those bounds checks it for null.
     */
    private StrokeRecorder photoCaptureView;    //preview for photos
    /**
     * Non-null only while the change-password dialog is open; canProceed uses it to close that
     * dialog.
     */
    private AlertDialog passwordDialog; //dialog for entering new password
    private CountdownLabel countdownLabel;

    /**
     * Shown while a profile save runs; only the success path also sets the reference back to null.
     */
    private ProgressDialog progressDialog;
    /**
     * The user's current portfolio photo image has been changed.
     */
    private boolean photoChanged;

    /**
     * Only starts the preview; frames then arrive through onFrame, which stores the newest one.
     */
    private void startCapture()
    {
        photoButton.setSelected(true);
        photoCaptureView.startCamera();
    }

    /**
     * Called when the countdown ends, when the user deselects the photo button, and by
     * submitProfile while a preview is still running. It marks the photo as changed even if no
     * frame has arrived, then flashes a white overlay across the whole layout.
     */
    private void stopCaptureAndFade() {
        photoButton.setSelected(false);
        photoCaptureView.stopCamera();
        photoChanged = true;
        final View fader = new View(getActivity());
        fader.setBackgroundColor(Color.WHITE);
        rootView.addView(fader);
        // Fades from opaque to transparent: 100 ms of delay, then 300 ms of fade, so the flash
        // lasts about 400 ms; fillAfter holds it at zero alpha until the end callback removes it.
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(300);
        animation.setStartOffset(100);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                // Removing the overlay here stops one dead view from piling up in the layout for
                // each capture.
                rootView.removeView(fader);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        fader.startAnimation(animation);
    }

    /**
     * Validate inputs provided by user and save the profile information to server,
     * if valid. Upload photo if applicable.
     */
    private void submitProfile()
    {
        // A running preview is stopped first so that its last frame becomes the new photo; the
        // method then calls itself after 100 ms and checks ready again before it saves.
        if (photoCaptureView != null && photoCaptureView.ready) {
            stopCaptureAndFade();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    submitProfile();
                }
            }, 100);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Invalid input")
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert);
        // The name must contain something other than whitespace; the email may be left empty.
        if (nameField.getText().toString().trim().length() == 0)
        {
            builder.setMessage(R.string.enter_name_pls);
            builder.show();
            return;
        }
        // An email made only of whitespace becomes empty, so it skips the format check below and
        // is saved as blank.
        if (emailField.getText().toString().trim().length() == 0)
        {
            emailField.setText("");
        }
        if (emailField.getText().toString().length() > 0 && !android.util.Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString()).matches())
        {
            builder.setMessage("Please enter a valid email address.");
            builder.show();
            return;
        }
        // Not cancelable, so the user cannot work with the form until showSaveResult dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.update_account_progress));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Name and email are read on the UI thread and reach the worker as args[0] and args[1].
        new AsyncTask<String, Void, String>()
        {
            // Runs off the UI thread. It writes name and email into the shared session member
            // before any request, so these values change locally even if the server then rejects
            // the update.
            protected String saveProfile(String... args)
            {
                Member member = Session.getInstance().currentUser;
                member.setFullName(args[0]);
                member.email = args[1];
                if (photoChanged && photoBitmap != null)
                {
                    // Drops the old URL first; whatever the uploader reports afterwards takes its
                    // place.
                    member.photo = null;
                    ImageUploader uploader = new ImageUploader();
                    String path = AppUtils.getStoragePath("/temp.png");
                    // Deletes any leftover temp file so the compress step writes a fresh one.
                    new File(path).delete();

                    // crop the captured frame to a centred square
                    int w = photoBitmap.getWidth();
                    int h = photoBitmap.getHeight();
                    // Side of the largest centred square: for a 640x480 frame, dim is 480, x is
                    // (640-480)/2 = 80 and y is 0, so the middle 480x480 area is kept.
                    int dim = Math.min(w, h);
                    int x = (w - dim) / 2;
                    int y = (h - dim) / 2;

                    // Needs at least one frame from onFrame. photoChanged is set whenever
                    // capture stops, even if no frame has arrived, so the photo is only sent when
                    // a frame exists.
                    Bitmap cropped = Bitmap.createBitmap(photoBitmap, x, y, dim, dim);
                    try
                    {
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path));
                        // PNG is lossless, so the quality value of 90 does not change the output.
                        cropped.compress(Bitmap.CompressFormat.PNG, 90, bos);
                        bos.close();
                    }
                    catch (Exception e)
                    {
                        // A failed write is only logged; the upload below still runs with whatever
                        // is at that path.
                        e.printStackTrace();
                    }
                    uploader.upload(path, null);
                    // The URL is read straight after upload returns and becomes the photo_url sent
                    // below.
                    member.photo = uploader.getUrl();
                    new File(path).delete();
                    // Reset so that a later save without a new capture skips the upload and keeps
                    // the stored URL.
                    photoChanged = false;
                }

                Hashtable<String, String> params = new Hashtable<>();
                params.put("name", member.fullName);
                params.put("email", member.email);
                // Hashtable rejects null values, so a missing photo URL goes as an empty one, which
                // leaves the photo as it was.
                params.put("photo_url", member.photo != null ? member.photo : "");
                // The server's raw reply goes to onPostExecute; a null or non-JSON reply lands in
                // the catch of showSaveResult.
                String ret = Network.postEncoded(AppUtils.serverUrl + "/api/v3/profile/update", params, Session.buildAuthHeaders());
                Log.d("ASS", "Ret = " + ret);
                return ret;
            }

            protected void showSaveResult(String ret)
            {
                try
                {
                    JSONObject obj = new JSONObject(ret);
                    // Only status ok counts as success; any other status shows the server's msg
                    // text in a dialog.
                    if (obj.getString("status").equals("ok"))
                    {
                        if (progressDialog != null)
                        {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        Log.d("ASS", "Done!");
                        // The listener is held weakly and cleared in onDetach(), so it may be gone by the
                        // time the request finishes.
                        if (callbackRef != null && callbackRef.get() != null)
                            callbackRef.get().onProfileUpdated();
                    }
                    else
                    {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.error)
                                .setMessage(obj.getString("msg"))
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        if (progressDialog != null)
                        {
                            progressDialog.dismiss();
                        }
                    }
                }
                catch (Exception e)
                {
                    // A parse error, a missing status or msg key, and a null reply all end here
                    // and show the exception's message.
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.error)
                            .setMessage(e.getMessage())
                            .setPositiveButton(android.R.string.ok, null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                }
            }

            @Override
            protected String doInBackground(String... args)
            {
                return saveProfile(args);
            }

            @Override
            protected void onPostExecute(String ret)
            {
                showSaveResult(ret);
            }

        }.execute(nameField.getText().toString(), emailField.getText().toString());
    }

    /**
     * Checks the old, new and confirm fields in that order and stops at the first failure;
     * confirmation is an exact text match.
     */
    private void changePassword()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.information_required)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert);
        if (oldPasswordField.getText().length() == 0)
        {
            builder.setMessage(R.string.enter_old_password);
            builder.show();
            return;
        }
        if (newPasswordField.getText().length() == 0)
        {
            builder.setMessage(R.string.enter_new_password);
            builder.show();
            return;
        }
        if (!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString()))
        {
            builder.setMessage("New password does not match.");
            builder.show();
            return;
        }

        // error carries a failure from the worker thread to onPostExecute, and whether it is set
        // decides what the user sees.
        new AsyncTask<String, Void, String>()
        {
            private Exception error = null;

            protected String resetPassword(String... args)
            {
                try {
                    String oldPassword = args[0];
                    String newPassword = args[1];
                    // verify the old password by requesting a token with it
                    String auth = AppUtils.base64Encode(Session.getInstance().currentUser.username + ":" + oldPassword);
                    Hashtable<String, String> authHeaders = new Hashtable<>();
                    authHeaders.put("Authorization", "basic " + auth);
                    String code = Network.get(AppUtils.serverUrl + "/api/v3/token", authHeaders);
                    // A null reply is treated as a failure to reach the server.
                    if (code == null)
                        throw new Exception("Unable to communicate with the server. Please try again.");

                    JSONObject testJson = new JSONObject(code);
                    if (!testJson.getString("status").equals("ok"))
                        throw new Exception(testJson.getString("msg"));
                    Hashtable<String, String> params = new Hashtable<>();
                    // The new password is base64-encoded before posting, and this request signs in
                    // with the session's own headers, not the old password.
                    params.put("password", AppUtils.base64Encode(newPassword));
                    return Network.postEncoded(AppUtils.serverUrl + "/api/v3/reset_password", params, Session.buildAuthHeaders());
                } catch (Exception e) {
                    error = e;
                    e.printStackTrace();
                }
                // Reached only after a caught exception; showResetResult then ignores ret and
                // shows error.
                return null;
            }

            protected void showResetResult(String ret)
            {
                if (error == null)
                {
                    try {
                        // A failed reply is read from the error key here, while the token check
                        // above read msg.
                        JSONObject json = new JSONObject(ret);
                        if (json.getString("status").equals("ok"))
                        {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.success)
                                    .setMessage(R.string.password_updated)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                            // On success, canProceed closes the password dialog.
                            canProceed();
                        }
                        else
                        {
                            throw new Exception(json.getString("error"));
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        error = e;
                    }
                }
                // Covers both failures from the worker thread and failures raised while reading
                // the reply.
                if (error != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Exception")
                            .setMessage(error.getMessage())
                            .setPositiveButton(android.R.string.ok, null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }

            @Override
            protected String doInBackground(String... args)
            {
                return resetPassword(args);
            }

            @Override
            protected void onPostExecute(String ret)
            {
                showResetResult(ret);
            }
        }.execute(oldPasswordField.getText().toString(), newPasswordField.getText().toString());
    }
    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static ProfileFragment newInstance(boolean modal)
    {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The preview is detached and stopped before passing on to the superclass. It is nulled so onResume()
     * builds a fresh one.
     */
    @Override
    public void onPause()
    {
        if (photoCaptureView != null)
        {
            ViewGroup parent = (ViewGroup)photoCaptureView.getParent();
            parent.removeView(photoCaptureView);
            photoCaptureView.release();
            photoCaptureView = null;
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here so a save that ends after detach has no listener to call.
        callbackRef = null;
    }

    /**
     * Root of the inflated layout; stopCaptureAndFade adds its flash overlay here and takes it
     * away again.
     */
    ViewGroup rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup)inflater.inflate(R.layout.fragment_account, container, false);
        usernameText = (TextView)rootView.findViewById(R.id.text_username);
        nameField = (EditText)rootView.findViewById(R.id.field_name);
        emailField = (EditText)rootView.findViewById(R.id.field_email);
        photoView = (ImageView)rootView.findViewById(R.id.image_photo);
        schoolText = (TextView)rootView.findViewById(R.id.text_school);
        classLabelText = (TextView)rootView.findViewById(R.id.label_class);
        classText = (TextView)rootView.findViewById(R.id.text_class);
        countdownLabel = (CountdownLabel) rootView.findViewById(R.id.countdown);
        // When the countdown runs out, capture stops just as if the button had been pressed a
        // second time.
        countdownLabel.listener = new CountdownLabel.CountdownListener() {
            @Override
            public void onFinished() {
                stopCaptureAndFade();
            }
        };

        photoButton = (ImageButton)rootView.findViewById(R.id.button_photo);
        photoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Flips the selected state itself: selected starts countdown 5 and the preview,
                // while deselected clears the countdown and stops capture, keeping the current
                // frame.
                v.setSelected(!v.isSelected());
                if (v.isSelected())
                {
                    countdownLabel.start(5);
                    startCapture();
                }
                else
                {
                    countdownLabel.clear();
                    stopCaptureAndFade();
                }
            }
        });

        View submit = rootView.findViewById(R.id.button_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProfile();
            }
        });
        // Anonymous sessions get no submit option; the button's whole parent container is hidden.
        if (Session.getInstance().isAnonymous())
        {
            ((View)submit.getParent()).setVisibility(View.GONE);
        }

        // Inflated once without being attached, and the same view is reused for every password
        // dialog.
        passwordView = inflater.inflate(R.layout.view_password, rootView, false);
        oldPasswordField = (EditText)passwordView.findViewById(R.id.text_passwordold);
        newPasswordField = (EditText)passwordView.findViewById(R.id.text_passwordnew1);
        confirmPasswordField = (EditText)passwordView.findViewById(R.id.text_passwordnew2);

        rootView.findViewById(R.id.button_changepassword).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // A view can have only one parent, so it is taken out of the earlier dialog before
                // being placed in a new one.
                if (passwordView.getParent() != null)
                {
                    ((ViewGroup) passwordView.getParent()).removeView(passwordView);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setView(passwordView);

                passwordDialog = builder.show();
            }
        });
        passwordView.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Cancel goes through canProceed, which closes the dialog and forgets it.
                canProceed();
            }
        });
        passwordView.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
        ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scroll);
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int l, int t, int oldl, int oldt) {
                // Passes on the vertical change since the last scroll event, the same kind of
                // delta the badge list sends.
                MainActivity.instance.onContentScroll(t - oldt);
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host that implements the listener is kept; any other host gets no callback.
        if (context instanceof OnProfileUpdatedListener)
        {
            callbackRef = new WeakReference<>((OnProfileUpdatedListener) context);
        }
    }

    @Override
    public void proceed() {

    }

    @Override
    public boolean canProceed() {
        // Removes the view before cancelling so passwordView can go into the next dialog; the
        // return value says whether a dialog was open.
        if (passwordDialog != null)
        {
            passwordDialog.setView(null);
            passwordDialog.cancel();
            passwordDialog = null;
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Fields are filled from the session on every resume, so edits that were not saved are
        // replaced when the fragment comes back.
        Member authUser = Session.getInstance().currentUser;

        usernameText.setText(authUser.username);
        nameField.setText(authUser.fullName);
        emailField.setText(authUser.email);
        ((View)schoolText.getParent()).setVisibility(authUser.hasEntries() ? View.VISIBLE : View.GONE);
        ((View)classText.getParent()).setVisibility(authUser.hasEntries() ? View.VISIBLE : View.GONE);
        schoolText.setText(authUser.school);
        // Each entry's name is followed by a newline; two entries named A and B give A, newline,
        // B, newline.
        StringBuilder classes_ = new StringBuilder();
        if (authUser.entries != null)
        for (Hashtable<String, String> class_ : authUser.entries)
        {
            classes_.append(class_.get("name"));
            classes_.append("\n");
        }
        classText.setText(classes_);
        // The plural label is used only when there is more than one entry.
        classLabelText.setText(authUser.hasEntries() && authUser.entries.size() > 1 ? R.string.form_classes : R.string.form_class);

        authUser.showOn(photoView);

        // Handles a preview that still exists because onPause did not run first.
        if (photoCaptureView != null)
        {
            ViewGroup parent = (ViewGroup)photoCaptureView.getParent();
            parent.removeView(photoCaptureView);
            photoCaptureView.release();
            photoCaptureView = null;
        }
        // A fresh preview means no capture yet, so an earlier frame is not sent again.
        photoChanged = false;
        photoCaptureView = new StrokeRecorder(getActivity(), this);
        ((ViewGroup)photoView.getParent()).addView(photoCaptureView, 0);
        photoCaptureView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        photoCaptureView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        photoCaptureView.interactive = false;

    }

    @Override
    public void onFrame(final Bitmap bitmap, float time, Quad quad, Bitmap processed, Object source) {
        Log.d("ASS", "Onvideoframe");
        // Keeps only the newest frame; saveProfile crops and uploads whatever frame is stored here
        // when it runs.
        photoBitmap = bitmap;
        // Frames come on the recorder's thread; the view is changed on the UI thread.
        photoView.post(new Runnable() {
            @Override
            public void run() {
                photoView.setImageBitmap(bitmap);
            }
        });
    }
}
