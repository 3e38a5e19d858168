/*
 * Lets the user pick a member of one of the session's groups, or add a new one from a camera
 * capture. Choosing a group in the spinner stores its id in the default shared preferences and,
 * once the scroll view has laid out, rebuilds the tile grid from it; onResume reads that id back
 * to reselect the same group. The grid and the camera form swap visibility through toggleWebcam,
 * which also creates or drops the StrokeRecorder preview. A tap on a tile and the assign button
 * both hand a Member to the weakly held listener and then close through the activity's back press.
 */
package fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.CountdownLabel;
import com.beltato.moooplus.FontedButton;
import com.beltato.moooplus.FontedTextView;
import com.beltato.moooplus.Quad;
import com.beltato.moooplus.Session;

import camera.StrokeRecorder;
import portfolio.Member;
import portfolio.Team;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Shows the members of a chosen class as a tile grid; tapping one reports it to the listener and
 * closes. For negative-id classes it can also add a member with a camera photo, which arrives
 * through onFrame.
 */
public class ActorPickerFragment extends androidx.fragment.app.Fragment implements StrokeRecorder.QrDetectListener {

    /**
     * Takes no parameters and sets an empty argument bundle; the listener is supplied afterwards
     * through setListener.
     */
    public static ActorPickerFragment newInstance() {
        ActorPickerFragment fragment = new ActorPickerFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Receives the chosen or newly created Member just before the fragment closes itself.
     */
    public interface ActorPickerListener {
        void onActorSelected(Member actor);
    }

    //list of current actors
    private ArrayList<Member> actors;

    private RelativeLayout contentLayout;
    private ScrollView scrollView;
    private Spinner classSpinner;
    /**
     * Set by setListener and held weakly, so the fragment does not keep the listener alive; each
     * use checks get() for null.
     */
    WeakReference<ActorPickerListener> listener;
    ViewGroup rootView;

    /**
     * friendsView holds the member grid and othersView the add-member camera form; toggleWebcam
     * shows one and hides the other.
     */
    private View othersView, friendsView;
    private ViewGroup webcamView;
    private EditText nameField;
    private Button photoButton;
    private CountdownLabel countdown;
    private ImageView webcamImage;

    /**
     * Group currently chosen in the spinner; the grid, deletion and assignActor all read it.
     */
    private Team selectedClass;
    /**
     * Last frame delivered to onFrame, reset to null each time the camera form opens; while null,
     * assignActor uses the default picture.
     */
    private Bitmap photo;
    /**
     * Non-null only while the camera form is shown; created in toggleWebcam and dropped there or
     * in onPause.
     */
    private StrokeRecorder webcamPreview;


    /**
     * Rebuilds the grid from scratch, so it can run again after a group change or a deletion. List
     * order matters because each tile's tag is its index into actors, which selectActor and
     * confirmDeleteActor use.
     */
    private void populateActors() {
        contentLayout.removeAllViews();

        actors = new ArrayList<>();

        // the signed-in user is always listed first
        if (selectedClass != null)
            for (Member m : selectedClass.members)
                if (m.username != null && m.username.equals(Session.getInstance().email))
                    actors.add(0, m);
                else
                    actors.add(m);

        int position = 0;
        // Four columns with 20px gaps: five gaps take 100px and the rest is split evenly. For a
        // 900px-wide layout, size is (900 - 100) / 4 = 200, and the last column ends at 20 + 3 *
        // 220 + 200 = 880.
        int size = (contentLayout.getWidth() - 100) / 4;

        for (Member a : actors) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setBackgroundResource(R.drawable.border_black_white_1dp);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(1, 1, 1, 1);
            imageView.setCropToPadding(true);

            // The view is added before its params are read, so getLayoutParams returns
            // RelativeLayout.LayoutParams that can be adjusted.
            contentLayout.addView(imageView);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();

            // Row-major placement: position 5 falls in column 1, row 1, so with size 200 both
            // margins are 20 + 220 = 240.
            params.leftMargin = 20 + (position % 4) * (size + 20);
            params.topMargin = 20 + (position / 4) * (size + 20);
            params.width  = size;
            params.height = size;

            a.showOn(imageView);
            imageView.setClickable(true);
            // The tag is the index into actors, read back by both the click and long-click
            // handlers.
            imageView.setTag(position);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectActor((Integer) v.getTag());
                    Log.d("ASS", "Selected " + v.getTag());
                }
            } );

            FontedTextView textView = new FontedTextView(getActivity());
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            textView.setTextSize(20);
            textView.setTextColor(Color.BLACK);

            // The signed-in user's tile is labelled "Me" and never gets the delete long-press.
            if (a.username != null && a.username.equals(Session.getInstance().email))
                textView.setText("Me");
            else {
                a.bindText(textView);
                // Only groups with a negative id allow deletion by long press, and only they get
                // the add button below.
                if (selectedClass.id < 0)
                    imageView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            confirmDeleteActor((Integer) v.getTag());
                            return true;
                        }
                    });
            }

            contentLayout.addView(textView);
            RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();

            textParams.leftMargin = params.leftMargin;
            // The label sits directly under its tile, in the same column and at the same width.
            textParams.topMargin  = params.topMargin + params.height;
            textParams.width      = params.width;
            textParams.height     = RelativeLayout.LayoutParams.WRAP_CONTENT;

            position++;
        }

        // The add button takes the next free grid slot after the last tile, using the same
        // position arithmetic.
        if (selectedClass.id < 0) {
            Button button = new FontedButton(getActivity());
            button.setText("+");
            button.setTextSize(60);
            button.setBackgroundResource(R.drawable.border_black_c0c0c0_2dp);
            contentLayout.addView(button);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
            params.leftMargin = 20 + (position % 4) * (size + 20);
            params.topMargin = 20 + (position / 4) * (size + 20);
            params.width = size;
            params.height = size;

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleWebcam();
                }
            });
        }

    }

    /**
     * Switches between grid and camera form, keyed on whether friendsView is hidden. Leaving the
     * form clears the countdown and releases the preview. Entering it builds a fresh
     * StrokeRecorder with detecting off, clears any earlier photo and shows the placeholder image.
     */
    private void toggleWebcam() {
        if (friendsView.getVisibility() == View.GONE) {
            friendsView.setVisibility(View.VISIBLE);
            othersView.setVisibility(View.GONE);

            if (webcamPreview != null) {
                countdown.clear();
                webcamPreview.stopCamera();
                webcamView.removeView(webcamPreview);
                webcamPreview = null;
            }
        } else {
            friendsView.setVisibility(View.GONE);
            othersView.setVisibility(View.VISIBLE);

            webcamPreview = new StrokeRecorder(getActivity(), this);
            webcamPreview.detecting = false;
            photo = null;
            webcamImage.setImageResource(R.drawable.user_photo);
            // Index 0 puts the preview beneath the other children of webcamView.
            webcamView.addView(webcamPreview, 0);
            ViewGroup.LayoutParams params = webcamPreview.getLayoutParams();
            params.width  = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Runs right after the countdown starts; the camera keeps going until the countdown finishes
     * or the button is pressed again.
     */
    private void startPhotoCapture() {
        photoButton.setSelected(true);
        webcamPreview.startCamera();
    }

    /**
     * Ends capture, leaving photo as the last frame onFrame received. The flash overlay is added
     * to rootView and removes itself when its fade ends.
     */
    private void stopPhotoCapture() {
        photoButton.setSelected(false);

        webcamPreview.stopCamera();
        // white flash over the whole view
        final View overlayView = new View(getActivity());
        overlayView.setBackgroundColor(Color.WHITE);
        rootView.addView(overlayView);
        // Fades from opaque to clear over 300ms after a 100ms delay; fill-after keeps it clear
        // until it is removed.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0f);
        alphaAnimation.setDuration(300);
        alphaAnimation.setStartOffset(100);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rootView.removeView(overlayView);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        overlayView.startAnimation(alphaAnimation);
    }

    /**
     * An empty name only shows an alert and keeps the form open. Otherwise the camera stops, a
     * square thumbnail is made, the new member is added to the group, the listener is told and the
     * fragment closes.
     */
    private void assignActor() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert);

        if (nameField.getText().length() == 0) {
            dialog.setMessage(R.string.enter_name_pls);
            dialog.show();
        } else {
            webcamPreview.stopCamera();
            Bitmap thumb;
            if (photo != null) {
                // centered square crop
                int width  = photo.getWidth();
                int height = photo.getHeight();
                // Center crop to the shorter side: a 640x480 frame gives size 480, x = 80 and y =
                // 0.
                int size = Math.min(width, height);
                int x = (width  - size) / 2;
                int y = (height - size) / 2;
                thumb = Bitmap.createBitmap(photo, x, y, size, size);
            } else
                thumb = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo);

            // addThumb returns the created Member, and that is what the listener receives.
            Member member = selectedClass.addThumb(thumb, nameField.getText().toString());
            if (listener.get() != null)
                listener.get().onActorSelected(member);
            closeActivity();
        }
    }

    /**
     * Closing relies on the host activity's back handling.
     */
    private void closeActivity() {
        getActivity().onBackPressed();
    }

    /**
     * The index is the tile's tag; after removal the grid is rebuilt so the tags match the new
     * list.
     */
    private void confirmDeleteActor(final int index) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert)
                .setMessage("Delete this actor?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read when the dialog is confirmed, from the actors list as it is at that
                        // moment.
                        Member member = actors.get(index);
                        selectedClass.removeMember(member);
                        populateActors();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * The index comes from the tile's tag; the listener gets the member before the fragment
     * closes.
     */
    private void selectActor(int index) {
        Member m = actors.get(index);

        if (listener.get() != null)
            listener.get().onActorSelected(m);

        closeActivity();
    }

    @Override
    public void onPause() {
        // Stops any countdown and capture and drops the preview before calling the superclass;
        // the grid shows again, so the camera view's buttons never meet a dropped preview.
        countdown.clear();
        if (webcamPreview != null) {
            webcamPreview.stopCamera();
            webcamView.removeView(webcamPreview);
            webcamPreview = null;
            // webcamPreview is already null here, so toggleWebcam only swaps visibility back to
            // the grid and does not stop the camera a second time.
            toggleWebcam();
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Wires the buttons and spinner. The grid is not built here but after a spinner selection,
     * which onResume sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_actorpicker, container, false);

        friendsView  = rootView.findViewById(R.id.view_friends);
        othersView   = rootView.findViewById(R.id.actorpicker_view_others);
        scrollView   = (ScrollView) rootView.findViewById(R.id.scroll_user);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.layout_content);
        nameField    = (EditText) rootView.findViewById(R.id.actorpicker_field_name);
        webcamView   = (ViewGroup) rootView.findViewById(R.id.actorpicker_view_webcam);
        webcamImage  = (ImageView) rootView.findViewById(R.id.actorpicker_image_webcam);

        Button cancelButton = (Button) rootView.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        // This button swaps between grid and camera form through toggleWebcam.
        Button classesButton = (Button) rootView.findViewById(R.id.button_class);
        classesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleWebcam();
            }
        });

        Button assignButton = (Button) rootView.findViewById(R.id.button_assign);
        assignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                assignActor();
            }
        });

        // Spinner positions line up with the Session groups, so onItemSelected uses the position
        // as an index into groups.
        ArrayList<String> classNames = new ArrayList<>();
        for (Team t : Session.getInstance().groups)
            classNames.add(t.name);

        classSpinner = (Spinner) rootView.findViewById(R.id.spinner_class);
        classSpinner.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_class, classNames);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown);
        classSpinner.setAdapter(adapter);
        classSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("ASS", "Selected " + position);
                selectedClass = Session.getInstance().groups.get(position);
                // commit writes synchronously; onResume reads this key to restore the choice.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                        .putInt("actorPickerClass", selectedClass.id).commit();

                // wait for layout so the content width is known
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        populateActors();
                    }
                });

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // When the countdown finishes on its own, capture stops just as if the photo button were
        // released.
        countdown = (CountdownLabel) rootView.findViewById(R.id.countdown);
        countdown.listener = new CountdownLabel.CountdownListener() {
            @Override
            public void onFinished() {
                stopPhotoCapture();
            }
        };

        photoButton = (Button) rootView.findViewById(R.id.button_photo);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state tracks capture: selecting it starts a countdown of 5
                // and the camera, and deselecting it clears the countdown and stops early.
                v.setSelected(!v.isSelected());
                if (v.isSelected()) {
                    countdown.start(5);
                    startPhotoCapture();
                } else {
                    countdown.clear();
                    stopPhotoCapture();
                }
            }
        });

        return rootView;

    }

    @Override
    public void resetControls() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onFrame(final Bitmap frame, float time, Quad quad, Bitmap processed, Object source) {
        // Each capture replaces the previous one; assignActor uses whichever arrived last. Frames
        // come on the recorder's thread, so the view is set on the UI thread.
        photo = frame;
        webcamImage.post(new Runnable() {
            @Override
            public void run() {
                webcamImage.setImageBitmap(frame);
            }
        });
    }

    /**
     * Wraps the listener weakly; the caller must keep its own reference for callbacks to arrive.
     */
    public void setListener(ActorPickerListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // restore the last chosen class, falling back to the first one
        int classId    = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("actorPickerClass", -1);
        // Stays 0 when no group has the stored id, including when nothing was stored and the
        // default -1 is read.
        int selectedIndex = 0;

        for (int i = 0; i < Session.getInstance().groups.size(); i++)
            if (Session.getInstance().groups.get(i).id == classId) {
                selectedIndex = i;
                break;
            }

        // When this changes the spinner's selection, onItemSelected stores the id and posts
        // populateActors.
        classSpinner.setSelection(selectedIndex);
    }
}
