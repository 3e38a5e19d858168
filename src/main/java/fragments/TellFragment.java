/*
 * Runs a story editor screen in which each page is a photo shown in a swipeable pager, with a
 * block canvas over the photo, a stroke drawing layer and a small webcam view. Page names come
 * from photos.json in the story folder. Each name keys five files beside it: the photo, the block
 * layout, the stroke macro, the recorded video and an xml file. Recording captures webcam video
 * while stroke events are logged with times and view-relative positions, and playback plays the
 * video and replays those strokes as its frames arrive. Saving hands the folder to an uploader
 * behind a progress dialog, and leaving or publishing both run after that save.
 */
package fragments;

import activity.MainActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import annotation.AnnotationView;
import annotation.BlockCanvas;
import annotation.CustomPager;
import annotation.TellWebcamView;
import annotation.Toolbar;

import app.project.Project;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.Quad;

import java.io.File;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import norvibex.ColorPicker;

import org.json.JSONArray;
import org.json.JSONObject;

import upload.ImageUploader;
import upload.VideoUploader;

import camera.StrokeRecorder;
import video.VideoPlayer;

/**
 * Implements the listener interfaces so that the drawing layer, the recorder, the video player and
 * the color picker all report back to this one fragment, which holds the whole screen state in its
 * fields.
 */
public class TellFragment extends Fragment implements AnnotationView.StrokeListener, FragmentCallback,
        StrokeRecorder.QrDetectListener, VideoPlayer.PlayerListener, ColorPicker.ColorPickerDelegate {

    AnnotationView annotationView;
    TellWebcamView webcamView;
    ImageView webcamImage;

    ColorPicker colorPicker;
    View stepper;
    /**
     * Text size step shown in the stepper, kept between -5 and 10 by setFontStep; the text size
     * factor is 1 + 0.1 × step, so a step of 3 gives 1.3.
     */
    int fontStep = 0;

    CustomPager pager;
    /**
     * Created only in the first onResume, so methods that read the current position must not run
     * before then.
     */
    PagerAdapter pagerAdapter;

    /**
     * Set by applyStoryInfo; storyDir is the folder every path helper resolves against, storyName
     * is passed with it to the VideoUploader, and storyId goes to the ImageUploader.
     */
    String storyDir, storyName;
    int storyId;

    /**
     * strokeLog collects stroke actions during a recording and is written to the page's macro file
     * by resetControls; playLog holds the actions read back from that file and is consumed from
     * the front during playback.
     */
    JSONArray strokeLog, playLog;

    ProgressDialog progressDialog;
    /**
     * Name of the photo the camera app is writing; set in takePhoto and cleared once
     * onActivityResult has added it to pages.
     */
    String pendingPhotoName;
    JSONArray pages;
    /**
     * initialized makes the one-time setup in onResume happen once; exiting is set by goHome's
     * callback and is the only case in which canProceed returns false.
     */
    boolean initialized = false, exiting = false;

    VideoPlayer videoPlayer;
    StrokeRecorder recorder;

    /**
     * Always attaches a Bundle, even an empty one, which is what makes onCreate create the pages
     * array.
     */
    public static TellFragment newInstance() {

        TellFragment fragment = new TellFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public TellFragment() {

    }

    @Override
    public void onDestroyView() {

        // The recorder lives inside the webcam view, so it is released and dropped together with
        // the views; onResume builds a new one.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // The camera is let go while the screen is hidden; onResume builds a new recorder.
        if (recorder != null) recorder.release();
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the views are bound here; pages and the adapter are set up in the first onResume,
        // after applyStoryInfo has had the chance to set the story folder.
        View view = inflater.inflate(R.layout.fragment_tell, container, false);

        bindPager(view);
        bindButtons(view);
        bindPhotoAndNext(view);
        bindColorPicker(view);

        return view;
    }

    @Override
    public void resetControls() {

        // Ends a recording for the visible page: flags its video file with
        // VideoUploader.markChanged, then writes strokeLog as that page's macro file and flags
        // that file too.
        String videoFile = videoPath(pages.optString(pagerAdapter.currentPosition()));
        VideoUploader.markChanged(videoFile);

        AppUtils.writeTextToPath(strokeLog.toString(), macroPath(pages.optString(pagerAdapter.currentPosition())));
        VideoUploader.markChanged(macroPath(pages.optString(pagerAdapter.currentPosition())));

        // View changes go through runOnUiThread so they happen on the UI thread whichever thread
        // calls this.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setToolbarMode(R.id.tell_view_toolbar1);
                pager.setTouchEnabled(true);
                if (annotationView.isDrawMode()) annotationView.toggleMode();
            }
        });
    }

    /**
     * Applies every logged action whose time is at or before sec, removing each from the head of
     * playLog, so repeated calls with growing frame times walk through the log once. Stroke
     * positions were stored as fractions of the view size and are scaled back by the current width
     * and height; on an 800 by 600 view, x 0.5 and y 0.25 become 400 and 150. A parse failure is
     * logged and stops this call without removing that action.
     */
    void replayActions(float sec) {
        while (playLog.length() != 0) {
            try {
                JSONObject action = playLog.getJSONObject(0);
                // strokeLog is appended in recording order with rising elapsed times, so the first
                // action later than the current frame ends the loop.
                if (action.optDouble("time") > sec) break;

                String name = action.optString("action");
                float x = (float) action.optDouble("x");
                float y = (float) action.optDouble("y");
                if (name.equals("strokeDown"))
                    annotationView.startStroke(annotationView.getWidth() * x, annotationView.getHeight() * y);
                else if (name.equals("strokeDragged"))
                    annotationView.moveStroke(annotationView.getWidth() * x, annotationView.getHeight() * y);
                else if (name.equals("strokeUp"))
                    annotationView.endStroke(annotationView.getWidth() * x, annotationView.getHeight() * y);
                else if (name.equals("webcamFrame")) {
                    float w = (float) action.optDouble("w");
                    float h = (float) action.optDouble("h");

                    // With a value string the rectangle is read from the form {{x, y}, {w, h}};
                    // for example {{512, 384}, {256, 192}} on a 2048 by 1536 view gives x 1024, y
                    // 768, w 512 and h 384. Without it, the x, y, w and h fields are fractions of
                    // the view size.
                    String rect = action.optString("value");
                    if (action.has("value")) {
                        // the rect is stored in 1024x768 reference coordinates
                        Pattern rectPtn = Pattern.compile("\\{\\{(.+), (.+)\\}, \\{(.+), (.+)\\}\\}");
                        Matcher m = rectPtn.matcher(rect);
                        // The m.matches() inside this log call is what runs the match; the group()
                        // calls below read its result, so it has to stay before them.
                        Log.d("ASS", rect + " Match = " + m.matches() + " group = " + m.groupCount());
                        x = annotationView.getWidth() * Float.parseFloat(m.group(1)) / 1024;
                        y = annotationView.getHeight() * Float.parseFloat(m.group(2)) / 768;
                        w = annotationView.getWidth() * Float.parseFloat(m.group(3)) / 1024;
                        h = annotationView.getHeight() * Float.parseFloat(m.group(4)) / 768;
                    } else {
                        x *= annotationView.getWidth();
                        y *= annotationView.getHeight();
                        w *= annotationView.getWidth();
                        h *= annotationView.getHeight();
                    }

                    webcamView.setWebcamBounds(x, y, w, h);
                } else return;

                // Each applied action is removed here, so the next call starts with the following
                // one.
                playLog.remove(0);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    @Override
    public void onStrokeDown(float x, float y) {

        // Stroke events are logged only while the recorder is recording. The position is divided
        // by the view size so replay on a view of another size lands at the same relative spot,
        // and the time is the recorder's elapsed time, which replay compares with video frame
        // times.
        if (recorder != null && recorder.recording) {
            try {
                JSONObject action = new JSONObject();

                action.put("time", recorder.elapsedTime());
                action.put("action", "strokeDown");
                action.put("x", x / annotationView.getWidth());
                action.put("y", y / annotationView.getHeight());

                strokeLog.put(action);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1111 is the request code takePhoto passes to startActivityForResult; any other result,
        // including a cancelled capture, leaves pages as they were. The new name is appended, so
        // the photo becomes the last page, and photos.json is rewritten at once.
        if (requestCode == 1111 && resultCode == Activity.RESULT_OK) {
            pages.put(pendingPhotoName);

            AppUtils.writeTextToPath(pages.toString(), photosJsonPath());
            VideoUploader.markChanged(photosJsonPath());

            File file = new File(imagePath(pendingPhotoName));
            Log.d("ASS", "Add page:" + pendingPhotoName + " = " + file.exists());
            // The camera app wrote the photo, so it is marked here for the next save.
            VideoUploader.markChanged(file.getPath());

            pendingPhotoName = null;

            photoMenu.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onFrame(final Bitmap frame, final float time, Quad roi, Bitmap bgFrame, Object source) {

        // Frames from the video player are shown in webcamImage and drive the stroke replay up to
        // that frame's time, both on the UI thread because they touch views; frames from the
        // recorder are ignored here.
        if (source == videoPlayer)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webcamImage.setImageBitmap(frame);
                    replayActions(time);
                }
            });
        else if (source == recorder)
            ;
    }

    Toolbar toolbar;
    Button addRectButton, backColorButton, foreColorButton, sizeButton, penButton, startPlayButton, stopPlayButton;
    View photoMenu, nextMenu;

    /**
     * Shows or hides popup v for button b. resetTools first hides every popup and clears every
     * tool selection, then v is shown and b selected only if b was not selected before, so a
     * second tap on the same button closes it.
     */
    void toggleToolPopup(Button b, View v) {

        if (toolbar == null) return;

        boolean active = b.isSelected();
        active = !active;

        resetTools();
        v.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        b.setSelected(active);

        // The popup is placed beside the toolbar on the side facing the screen centre. For a
        // toolbar wider than tall it is centred horizontally, for example toolbar left 100, width
        // 400 and popup width 200 give a left margin of 200, and it sits below the toolbar when
        // the toolbar's middle is in the upper half, otherwise above. A taller toolbar gets the
        // same rule turned sideways.
        if (active) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            if (toolbar.getWidth() > toolbar.getHeight()) {
                params.leftMargin = toolbar.getLeft() +
                        (toolbar.getWidth() - v.getWidth()) / 2;

                params.topMargin = (toolbar.getTop() + toolbar.getHeight() / 2 <
                        getView().getHeight() / 2) ?
                        toolbar.getBottom() :
                        toolbar.getTop() - v.getHeight();
            } else {
                params.topMargin = toolbar.getTop() +
                        (toolbar.getHeight() - v.getHeight()) / 2;

                params.leftMargin = (toolbar.getLeft() + toolbar.getWidth() / 2 <
                        getView().getWidth() / 2) ?
                        toolbar.getRight() :
                        toolbar.getLeft() - v.getWidth();
            }
            v.setLayoutParams(params);
        }
    }

    public void setColor(int color) {
        colorPicker.setColor(color);
    }

    /**
     * One page in the pager: a photo scaled to fill the page, with a BlockCanvas of blocks above
     * it. imagePath, pageName and layoutFile are set by PagerAdapter.getItem before the fragment
     * is shown.
     */
    public static class PhotoPageFragment extends Fragment {
        String imagePath, pageName, layoutFile;
        BlockCanvas canvas;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final int canvasWidth, canvasHeight;

            FrameLayout layout = new FrameLayout(container.getContext());
            ImageView imageView = new ImageView(container.getContext());
            layout.addView(imageView);

            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;

            {
                // The canvas content size is the photo's pixel size when the photo file exists,
                // otherwise the container's current size.
                int width, height;
                width = container.getWidth();
                height = container.getHeight();

                File file = new File(imagePath);
                if (file.exists()) {

                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                    imageView.setImageBitmap(bitmap);
                }

                canvasWidth = width;
                canvasHeight = height;
            }

            canvas = new BlockCanvas(container.getContext());
            layout.addView(canvas);
            FrameLayout.LayoutParams canvasParams = (FrameLayout.LayoutParams)
                    imageView.getLayoutParams();
            canvasParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            canvasParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            // The canvas is keyed by the page's layout file path, so each page keeps its own
            // blocks.
            canvas.storageKey = layoutFile;
            // Layout and loading are posted to the canvas's queue, so they run after this method
            // has returned the layout and the new views have been attached.
            canvas.post(new Runnable() {
                @Override
                public void run() {
                    canvas.updateContentLayout(canvasWidth, canvasHeight);
                    canvas.loadBlocks();
                }
            });

            return layout;
        }
    }

    /**
     * Clears every tool state: rectangle adding, which is a static flag shared by all BlockCanvas
     * instances, the selection of the rectangle and three other tool buttons, and both popups.
     */
    void resetTools() {

        BlockCanvas.addingEnabled = false;
        addRectButton.setSelected(false);

        backColorButton.setSelected(false);
        sizeButton.setSelected(false);
        foreColorButton.setSelected(false);
        colorPicker.setVisibility(View.INVISIBLE);
        stepper.setVisibility(View.INVISIBLE);
    }

    /**
     * Serves one PhotoPageFragment per name in pages and remembers which one the pager shows, so
     * currentAnnotation and the page path lookups can find it.
     */
    class PagerAdapter extends FragmentStatePagerAdapter {

        private Fragment currentFragment;
        private int currentIndex;

        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pages.length();
        }

        @Override
        public int getItemPosition(Object object) {
            // Matches a fragment back to its page by name; names no longer in pages get
            // POSITION_NONE, so notifyDataSetChanged drops those pages and rebuilds the pager
            // around the remaining ones.
            PhotoPageFragment fragment = (PhotoPageFragment) object;
            // pageName holds the page name itself, as set in getItem, not a path.
            String name = fragment.pageName;
            for (int i = 0; i < pages.length(); ++i)
                if (name.equals(pages.optString(i)))
                    return i;

            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            PhotoPageFragment fragment = new PhotoPageFragment();
            fragment.pageName = pages.optString(position);
            fragment.imagePath = imagePath(pages.optString(position));
            fragment.layoutFile = layoutPath(pages.optString(position));

            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls setPrimaryItem for the page it is showing, so these two fields
            // follow the visible page.
            if (currentFragment() != object) {
                currentFragment = (Fragment) object;
            }
            currentIndex = position;
            super.setPrimaryItem(container, position, object);
        }

        Fragment currentFragment() {
            return currentFragment;
        }

        /**
         * Returns -1 when there are no pages, and otherwise the last position passed to
         * setPrimaryItem.
         */
        public int currentPosition() {
            return getCount() == 0 ? -1 : currentIndex;
        }
    }

    /**
     * Returns the canvas of the visible page, or null before any page has been shown, and sets
     * this fragment as that canvas's delegate each time it is fetched.
     */
    BlockCanvas currentAnnotation() {
        PhotoPageFragment fragment = (PhotoPageFragment) pagerAdapter.currentFragment();
        if (fragment == null) return null;
        fragment.canvas.setDelegate(this);
        return fragment.canvas;
    }

    /**
     * Steps outside -5 to 10 are ignored, so the text size factor 1 + 0.1 × step stays between 0.5
     * and 2.0. The label gets a plus sign only for positive steps: 3 shows +3, -2 shows -2 and 0
     * shows 0.
     */
    void setFontStep(int step) {

        if (step < -5 || step > 10) return;
        fontStep = step;

        TextView textView = (TextView) stepper.findViewById(R.id.tell_text_stepper);
        textView.setText((fontStep > 0 ? "+" : "") + String.valueOf(fontStep));
    }

    void setToolbarMode(int id) {
        if (toolbar != null) toolbar.setToolbar(id);
    }

    /**
     * Enters or leaves text editing: it swaps the toolbar set, forces the stroke layer out of draw
     * mode, and hands touches to the block canvases instead of the pager or back. While editing,
     * the visible page's canvas is dimmed with black at alpha 192 of 255.
     */
    void setTextMode(boolean enable) {
        if (toolbar == null) return;

        setToolbarMode(enable ? R.id.tell_view_toolbar3 : R.id.tell_view_toolbar1);
        if (annotationView.isDrawMode()) annotationView.toggleMode();

        penButton.setBackgroundResource(annotationView.isDrawMode() ? R.drawable.hand : R.drawable.pen);

        BlockCanvas.touchEnabled = enable;
        pager.setTouchEnabled(!enable);
        if (currentAnnotation() != null) {
            currentAnnotation().setBackgroundColor(enable ? Color.argb(192, 0, 0, 0) : Color.TRANSPARENT);
            currentAnnotation().refreshBlocks();
        }
        resetTools();
    }

    /**
     * Every button field is set only when the layout has a toolbar; the other methods test toolbar
     * before they use them.
     */
    void bindButtons(View view) {

        toolbar = view.findViewById(R.id.tell_view_toolbar);
        if (toolbar == null) return;

        penButton = view.findViewById(R.id.tell_button_pen);
        penButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ASS", "LEL");
                annotationView.toggleMode();
                penButton.setBackgroundResource(annotationView.isDrawMode() ? R.drawable.hand : R.drawable.pen);
            }
        });

        view.findViewById(R.id.tell_button_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoMenu.setVisibility(View.VISIBLE);
            }
        });

        view.findViewById(R.id.tell_button_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextMode(true);
            }
        });

        view.findViewById(R.id.tell_button_startrecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecording();
            }
        });

        view.findViewById(R.id.tell_button_stoprecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
            }
        });

        startPlayButton = view.findViewById(R.id.tell_button_startplay);
        startPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // playAllMode 0 makes onCompleted stop after this single page.
                playAllMode = 0;
                startPlayback();
            }
        });

        stopPlayButton = view.findViewById(R.id.tell_button_stopplay);
        stopPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayback();
            }
        });
        // Only the start button shows until playback begins.
        stopPlayButton.setVisibility(View.GONE);

        addRectButton = view.findViewById(R.id.tell_button_addrect);
        addRectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRectMode();
            }
        });

        view.findViewById(R.id.tell_button_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextMenu.setVisibility(View.VISIBLE);
            }
        });
        view.findViewById(R.id.tell_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextMode(false);
            }
        });

        backColorButton = view.findViewById(R.id.tell_button_backcolor);
        backColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleToolPopup(backColorButton, colorPicker);
            }
        });

        foreColorButton = view.findViewById(R.id.tell_button_forecolor);
        foreColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleToolPopup(foreColorButton, colorPicker);
            }
        });

        sizeButton = view.findViewById(R.id.tell_button_size);
        sizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the size popup resets the step and its label to 0.
                setFontStep(0);
                toggleToolPopup(sizeButton, stepper);
            }
        });

        view.findViewById(R.id.tell_button_bold).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentAnnotation().finishFocusedBlock();
            }
        });

        view.findViewById(R.id.tell_button_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no visible page there is no canvas, and delete does nothing.
                BlockCanvas c = currentAnnotation();
                if (c != null) c.removeFocusedBlock();
            }
        });
    }

    @Override
    public boolean canProceed() {
        // Handles a back request in order: an open next menu or photo menu is closed first.
        // Otherwise, unless already exiting, the story is saved through goHome, and a save already
        // under way, marked by progressDialog being set, is not started again. It returns false
        // only after goHome's callback has set exiting.
        if (nextMenu.getVisibility() == View.VISIBLE) {
            nextMenu.setVisibility(View.GONE);
            return true;
        }

        if (photoMenu.getVisibility() == View.VISIBLE) {
            photoMenu.setVisibility(View.GONE);
            return true;
        }

        if (!exiting) {
            if (progressDialog == null)
                goHome();
            return true;
        }

        return false;
    }

    public void applyStoryInfo(Project story) {

        // The path helpers resolve against storyDir, so this has to run before the first onResume
        // calls loadPages.
        storyDir = AppUtils.getStoragePath(story.path);
        storyName = story.folderId;
        storyId = story.serverId;
    }

    /**
     * Saves the whole story folder. Any old dialog is dismissed, and a non-cancelable progress
     * dialog from 0 to 100 is shown and handed to a VideoUploader that runs in the background.
     * callback runs on the UI thread after uploader.start returns and has to dismiss the dialog
     * itself, as goHome and publish do.
     */
    void saveStory(final Runnable callback) {
        nextMenu.setVisibility(View.GONE);
        photoMenu.setVisibility(View.GONE);

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Saving your story...");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.show();

        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {

                String path = params[0];
                String folder = params[1];

                VideoUploader uploader = new VideoUploader(getActivity(), path, folder);
                uploader.progressDialog = progressDialog;
                uploader.start();

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                Log.d("ASS", "Sync done!");
                if (callback != null) callback.run();
            }
        }.execute(storyDir, storyName);
    }

    @Override
    public void onColorPicked(ColorPicker view, int color) {

        // The picked color goes to the background or the text color of the visible page's canvas,
        // depending on which color button is selected; with neither selected it is dropped.
        BlockCanvas canvas = currentAnnotation();
        if (canvas != null) {
            if (backColorButton.isSelected())
                canvas.setBackColor(color);
            else if (foreColorButton.isSelected())
                canvas.setForeColor(color);
        }
    }

    void startRecording() {
        // Starts capturing video for the visible page into its .mp4 path, with its .xml path, and
        // starts a new empty stroke log that the stroke callbacks fill.
        setToolbarMode(R.id.tell_view_toolbar2);
        strokeLog = new JSONArray();
        recorder.startRecording(videoPath(pages.optString(pagerAdapter.currentPosition())),
                xmlPath(pages.optString(pagerAdapter.currentPosition())));
        // Page swiping stays off until resetControls turns it back on, so a recording stays with
        // one page.
        pager.setTouchEnabled(false);
    }

    void stopRecording() {
        // When nothing is being captured, resetControls runs directly so the toolbar, pager and
        // draw mode still return to normal. It also writes the current strokeLog.
        if (recorder != null && recorder.recording) recorder.stopRecording();
        else resetControls();
    }

    void startPlayback() {
        // Plays the visible page. Every Button in the play buttons' toolbar group is disabled and
        // swiping is turned off. When the page has a video, its macro file is read into playLog,
        // an unreadable macro giving an empty log, and the player's frames feed onFrame until
        // onCompleted. Without a video, onCompleted is called after 5000 ms, so play-all still
        // moves on.
        String file = videoPath(pages.optString(pagerAdapter.currentPosition()));


        // Capture is paused while playing and turned back on in onCompleted.
        if (recorder != null) recorder.framesEnabled = false;

        if (toolbar != null) {
            startPlayButton.setVisibility(View.GONE);
            stopPlayButton.setVisibility(View.VISIBLE);

            // Every Button in the toolbar group that holds the play buttons is dimmed and disabled
            // until onCompleted restores them.
            ViewGroup parent = (ViewGroup) startPlayButton.getParent().getParent();
            for (int i = 0; i < parent.getChildCount(); ++i) {
                View child = parent.getChildAt(i);
                if (child instanceof Button) {
                    child.setEnabled(false);
                    child.setAlpha(0.5f);
                }
            }
        }
        pager.setTouchEnabled(false);

        if ((new File(file)).exists()) {
            try {
                String json = AppUtils.readStorageText(macroPath(pages.optString(pagerAdapter.currentPosition())));
                Log.d("ASS", "Data = " + json);
                playLog = new JSONArray(json);
            } catch (Exception e) {
                e.printStackTrace();
                playLog = new JSONArray();
            }

            webcamView.setVisibility(View.VISIBLE);
            // The playback image is raised above the webcam view's other children, which include
            // the recorder view that onResume adds, so video frames cover it.
            webcamImage.bringToFront();
            webcamImage.setVisibility(View.VISIBLE);

            videoPlayer = new VideoPlayer(this);
            Log.d("ASS", "Play video at " + file);
            videoPlayer.play(file, null);
        } else {
            webcamView.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onCompleted();
                }
            }, 5000);
        }
    }

    private void stopPlayback() {
        // Clearing playAllMode first makes onCompleted stop instead of advancing to the
        // next page.
        playAllMode = 0;
        // A page without a video has no player; its 5 s timer ends the playback.
        if (videoPlayer != null) videoPlayer.stop();
    }

    void goHome() {
        // Saves, then in the callback closes the dialog and sets exiting before calling
        // onBackPressed on MainActivity.instance, so from then on canProceed returns false.
        saveStory(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                progressDialog = null;
                exiting = true;
                MainActivity.instance.onBackPressed();
            }
        });
    }

    void playAll() {
        // Jumps to the first page without animation; onCompleted then plays each following page in
        // turn.
        pager.setCurrentItem(0, false);
        // playAllMode is the page step used in onCompleted: 0 plays one page, and 1 moves
        // to the next page after each one finishes.
        playAllMode = 1;
        startPlayback();
    }

    void publish() {
        // Saves first, then asks ImageUploader to publish storyId in the background. A status of
        // "ok" counts as success, and anything else shows the uploader's error text, or "Error"
        // when there is none. The save dialog is dismissed as soon as the publish task has been
        // started, so no progress shows while it runs.
        saveStory(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Integer, Void, String>() {
                    @Override
                    protected String doInBackground(Integer... params) {
                        ImageUploader uploader = new ImageUploader();
                        uploader.upload(params[0]);

                        if (uploader.status.equals("ok")) return null;
                        else return uploader.error != null ? uploader.error : "Error";
                    }

                    @Override
                    protected void onPostExecute(String error) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setPositiveButton(android.R.string.yes, null);
                        alert.setIcon(android.R.drawable.ic_dialog_alert);
                        if (error == null) {
                            alert.setTitle("Published");
                            alert.setMessage(R.string.video_available);
                        } else {
                            alert.setTitle(R.string.error);
                            alert.setMessage(error);
                        }
                        alert.show();
                    }
                }.execute(storyId);

                progressDialog.dismiss();
                progressDialog = null;
            }
        });
    }

    @Override
    public void onCompleted() {
        // Runs when a page's playback ends, from the player or from the 5 s timer. Reaching the
        // last page clears playAllMode: with 3 pages at index 2, 2 + 1 >= 3 stops play-all there.
        videoPlayer = null;

        if (pagerAdapter.currentPosition() + 1 >= pagerAdapter.getCount())
            playAllMode = 0;

        if (playAllMode != 0) {
            // Before the next page starts playing, the finished page's strokes are cleared and the
            // pager moves on by playAllMode.
            Log.d("ASS", "Play next item");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    annotationView.clearStrokes();
                    pager.setCurrentItem(pagerAdapter.currentPosition() + playAllMode, false);
                    playAllMode = 1;
                    startPlayback();
                }
            });
        } else {
            // Finishing: strokes are cleared, camera frames resume, the toolbar buttons are
            // enabled again at full opacity, swiping returns, and the webcam view goes back to
            // live with the playback image emptied and hidden.
            Log.d("ASS", "Done");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    annotationView.clearStrokes();

                    if (recorder != null) recorder.framesEnabled = true;

                    if (toolbar != null) {
                        startPlayButton.setVisibility(View.VISIBLE);
                        stopPlayButton.setVisibility(View.GONE);

                        ViewGroup parent = (ViewGroup) startPlayButton.getParent().getParent();
                        for (int i = 0; i < parent.getChildCount(); ++i) {
                            View child = parent.getChildAt(i);
                            if (child instanceof Button) {
                                child.setEnabled(true);
                                child.setAlpha(1.0f);
                            }
                        }

                        pager.setTouchEnabled(true);
                    }

                    webcamView.setVisibility(View.VISIBLE);
                    webcamImage.setImageBitmap(null);
                    webcamImage.setVisibility(View.GONE);
                }
            });
        }
    }

    void bindPager(View view) {
        // Binds the pager, whose page changes refresh the page label; the stroke layer, which
        // reports its strokes to this fragment; and the webcam view with its playback image inside
        // it.
        pager = view.findViewById(R.id.pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updatePageLabel(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        annotationView = view.findViewById(R.id.tell_view_annotation);
        annotationView.setDelegate(this);

        webcamView = view.findViewById(R.id.tell_view_webcam);
        webcamImage = webcamView.findViewById(R.id.tell_image_webcam);
    }

    void bindColorPicker(View view) {
        colorPicker = view.findViewById(R.id.tell_view_colorpicker);
        if (colorPicker != null) {
            colorPicker.setDelegate(this);
        }

        stepper = view.findViewById(R.id.tell_view_stepper);
        // Each stepper tap moves the step by one and applies 1 + 0.1 × step to the visible page's
        // canvas text; three taps up from 0 give 1.3.
        if (stepper != null) {
            stepper.findViewById(R.id.tell_button_stepperdown).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setFontStep(fontStep - 1);
                    currentAnnotation().setRelativeTextSize(1.0f + 0.1f * fontStep);
                }
            });
            stepper.findViewById(R.id.tell_button_stepperup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setFontStep(fontStep + 1);
                    currentAnnotation().setRelativeTextSize(1.0f + 0.1f * fontStep);
                }
            });
        }
    }

    void bindPhotoAndNext(View view) {

        // Wires the photo menu (back, add, delete) and the next menu (home, back, play all,
        // publish); each next-menu action except home hides the menu before it acts.
        photoMenu = view.findViewById(R.id.tell_view_photomenu);
        if (photoMenu != null) {
            photoMenu.findViewById(R.id.tell_button_photoback).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    photoMenu.setVisibility(View.GONE);
                }
            });

            photoMenu.findViewById(R.id.tell_button_photoadd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takePhoto();
                }
            });

            photoMenu.findViewById(R.id.tell_button_photodelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deletePhoto();
                }
            });
        }

        nextMenu = view.findViewById(R.id.tell_view_nextmenu);
        if (nextMenu != null) {
            view.findViewById(R.id.tell_button_home).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goHome();
                }
            });

            view.findViewById(R.id.tell_button_nextback).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextMenu.setVisibility(View.GONE);
                }
            });

            view.findViewById(R.id.tell_button_playall).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextMenu.setVisibility(View.GONE);
                    playAll();
                }
            });

            view.findViewById(R.id.tell_button_publish).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextMenu.setVisibility(View.GONE);
                    publish();
                }
            });
        }
    }

    void updatePageLabel(int position) {

        if (toolbar == null) return;

        // Shows "Page" with the 1-based position over the page count on both page labels; position
        // 2 of 5 gives Page 3/5, and an empty story gives 0/0.
        String label = pages.length() == 0 ? ("Page\n0/" + pages.length()) : ("Page\n" + (position + 1) + "/" + pages.length());

        ((TextView) toolbar.findViewById(R.id.tell_label_page1)).setText(label);
        ((TextView) toolbar.findViewById(R.id.tell_label_page2)).setText(label);

        // children after the first button, except the last one, need at least one page
        ViewGroup menu = toolbar.findViewById(R.id.tell_view_toolbar1);
        // With children [label, button, a, b, c], a and b follow the first button and are dimmed
        // and disabled when there are no pages; the button itself and the last child c are left as
        // they are.
        boolean foundButton = false;
        for (int i = 0; i < menu.getChildCount(); ++i) {
            View child = menu.getChildAt(i);
            if (foundButton && i != menu.getChildCount() - 1) {
                child.setAlpha(pages.length() > 0 ? 1.0f : 0.5f);
                child.setEnabled(pages.length() > 0);
            }
            if (child instanceof Button) foundButton = true;
        }
    }

    public int getColor() {
        return colorPicker.getColor();
    }

    void toggleRectMode() {
        // The selection is read before resetTools clears it, so a tap turns rectangle adding on
        // when it was off and off when it was on.
        boolean active = addRectButton.isSelected();
        resetTools();
        BlockCanvas.addingEnabled = !active;
        addRectButton.setSelected(!active);
    }

    void loadPages() {
        // Reads the ordered page names from photos.json; a missing or unparseable file gives an
        // empty list.
        try {
            File f = new File(photosJsonPath());
            if (!f.exists()) {
                Log.d("ASS", "No local dict!");
                pages = new JSONArray();
                return;
            }

            String json = AppUtils.readStorageText(photosJsonPath());
            Log.d("ASS", "Data = " + json);
            pages = new JSONArray(json);
        } catch (Exception e) {
            e.printStackTrace();
            pages = new JSONArray();
        }
    }

    void takePhoto() {

        // The recorder releases the camera before the camera app is launched; onResume builds a
        // new recorder when the fragment comes back.
        if (recorder != null) recorder.release();

        // A random UUID names the new page, so each page gets its own set of file names.
        pendingPhotoName = UUID.randomUUID().toString();
        File file = new File(imagePath(pendingPhotoName));
        Log.d("ASS", "Take photo to:" + file.getPath());

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Below Android N a file URI is passed; from N on, the file is shared through a
        // FileProvider whose authority is the package name plus .provider.
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.N ?
                        Uri.fromFile(file) :
                        FileProvider.getUriForFile(
                                getActivity().getApplicationContext(),
                                getActivity().getApplicationContext().getPackageName() + ".provider",
                                file));
        startActivityForResult(intent, 1111);
    }

    void deletePhoto() {

        // Removes the visible page: its five files are deleted, its name is removed, and
        // photos.json is rewritten and flagged.
        photoMenu.setVisibility(View.GONE);
        if (pages.length() == 0) return;

        int pos = pagerAdapter.currentPosition();
        (new File(imagePath(pages.optString(pos)))).delete();
        (new File(layoutPath(pages.optString(pos)))).delete();
        (new File(macroPath(pages.optString(pos)))).delete();
        (new File(videoPath(pages.optString(pos)))).delete();
        (new File(xmlPath(pages.optString(pos)))).delete();

        pages.remove(pos);

        AppUtils.writeTextToPath(pages.toString(), photosJsonPath());
        VideoUploader.markChanged(photosJsonPath());

        // The position is clamped to the new last page: deleting index 2 of 3 moves to index 1,
        // and deleting the only page gives -1.
        if (pos >= pages.length()) pos = pages.length() - 1;
        // notifyDataSetChanged goes through getItemPosition, so the deleted page's fragment is
        // dropped.
        pagerAdapter.notifyDataSetChanged();
        pager.setCurrentItem(pos);
        updatePageLabel(pos);
    }

    int playAllMode = 0;

    /**
     * Each page name maps to files in storyDir: name.mp4 for the video, name.jpg for the photo,
     * name-layout.json for its block canvas, name-macro.json for the stroke log, and name.xml,
     * which is passed to the recorder with the video path.
     */
    String videoPath(String name) {
        return PathUtils.resolvePath(storyDir, name + ".mp4");
    }

    String imagePath(String name) {
        return PathUtils.resolvePath(storyDir, name + ".jpg");
    }

    String layoutPath(String name) {
        return PathUtils.resolvePath(storyDir, name + "-layout.json");
    }

    String macroPath(String name) {
        return PathUtils.resolvePath(storyDir, name + "-macro.json");
    }

    String xmlPath(String name) {
        return PathUtils.resolvePath(storyDir, name + ".xml");
    }

    /**
     * photos.json holds the page names as a JSON array in page order.
     */
    String photosJsonPath() {
        return PathUtils.resolvePath(storyDir, "photos.json");
    }

    @Override
    public void onStrokeDragged(float x, float y) {
        // Logged like onStrokeDown, but as strokeDragged, which replay turns into moveStroke.
        if (recorder != null && recorder.recording) {
            try {
                JSONObject action = new JSONObject();

                action.put("time", recorder.elapsedTime());
                action.put("action", "strokeDragged");
                action.put("x", x / annotationView.getWidth());
                action.put("y", y / annotationView.getHeight());

                strokeLog.put(action);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void proceed() {

    }

    @Override
    public void onStrokeUp(float x, float y) {

        // Logged as strokeUp, which replay turns into endStroke.
        if (recorder != null && recorder.recording) {
            try {
                JSONObject action = new JSONObject();

                action.put("time", recorder.elapsedTime());
                action.put("action", "strokeUp");
                action.put("x", x / annotationView.getWidth());
                action.put("y", y / annotationView.getHeight());

                strokeLog.put(action);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance always supplies arguments, so pages starts here as an empty array; loadPages
        // replaces it in the first onResume.
        Bundle args = getArguments();
        if (args != null) {
            pages = new JSONArray();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Later resumes, for example back from the camera app, refresh the adapter and show the
        // last page, where a newly taken photo was appended.
        if (initialized) {
            pagerAdapter.notifyDataSetChanged();
            pager.setCurrentItem(pages.length() - 1, false);

            if (recorder != null) recorder.startCamera();
        } else {
            // First resume: the toolbar and webcam view are positioned after layout, and pages,
            // the adapter and text mode are set up.
            initialized = true;

            if (toolbar != null) {
                toolbar.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
                        params.leftMargin = 10;
                        params.topMargin = 10;
                        toolbar.setLayoutParams(params);
                    }
                });
            }

            // The webcam view becomes a square a quarter of its parent's width at the top right
            // with a 10 px margin; a 1200-wide parent gives a 300 by 300 view at left 890.
            webcamView.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webcamView.getLayoutParams();
                    params.height = ((View) webcamView.getParent()).getWidth() / 4;
                    params.width = params.height;
                    params.leftMargin = ((View) webcamView.getParent()).getWidth() - params.width - 10;
                    params.topMargin = 10;
                    webcamView.setLayoutParams(params);
                }
            });

            loadPages();
            pagerAdapter = new PagerAdapter(getChildFragmentManager());
            pager.setAdapter(pagerAdapter);
            setTextMode(false);
        }
        // The label is refreshed on every resume, since pages may have been added while the
        // fragment was away.
        updatePageLabel(pagerAdapter.currentPosition());

        // Each resume replaces the recorder: any old one is released, and a new one fills the
        // webcam view with its preview flag cleared and its camera started. Without a toolbar no
        // recorder is made, so recording and stroke logging stay idle.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        if (toolbar != null) {

            recorder = new StrokeRecorder(getActivity(), this);
            webcamView.addView(recorder);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recorder.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            recorder.fillParent = true;

            recorder.preview = false;
            recorder.startCamera();
        }
    }
}
