/*
 * Runs a screen where the user picks one of the project's WebcamLayer segments, plays it and
 * records a new camera take for it. loadSegments keeps only WebcamLayer segments and registers
 * this activity as their stop listener. populateThumbnails builds one row per segment, and
 * selectSegment swaps which segment is attached to the scene view. A recording runs startRecord,
 * then the CountdownFragment, then onCountdownFinished, then StrokeRecorder.startRecording. Camera
 * frames reach onFrame and are shown on the current segment only while webcam.framesEnabled is
 * true. Playback clears that flag and onSegmentStopped sets it again.
 */
package activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.App;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.Quad;

import fragments.CountdownFragment;

import camera.StrokeRecorder;

import norvibex.Project;
import norvibex.Segment;
import norvibex.WebcamLayer;

import java.util.ArrayList;

public class SpeakActivity extends BaseActivity implements CountdownFragment.CountdownListener, StrokeRecorder.QrDetectListener, Segment.SegmentStopListener {

    /**
     * Taken from the App object in onCreate; the activity finishes at once when it is null.
     */
    Project project;
    FrameLayout sceneView;
    Button previewButton;
    StrokeRecorder webcam;
    LinearLayout scenePicker;

    /**
     * Rebuilt on each onStart. Its order matches the child order of scenePicker, because
     * populateThumbnails adds one row per segment in sequence; selectSegment and resetControls
     * rely on that match.
     */
    ArrayList<Segment> segments;
    /**
     * Null until the first selectSegment, and null again after onStop or onDestroy.
     */
    Segment currentSegment;

    /**
     * Run once by the next resetControls, then set to null so it cannot run twice.
     */
    Runnable pendingAction;

    /**
     * When idle is true, button_play is shown with the play label; when false, button_stopplay
     * is shown with the stop label. enabled sets the enabled state of both buttons.
     */
    private void setPlayControls(boolean idle, boolean enabled) {
        View play = findViewById(R.id.button_play);
        View stopPlay = findViewById(R.id.button_stopplay);
        TextView label = (TextView)findViewById(R.id.label_play);

        play.setEnabled(enabled);
        stopPlay.setEnabled(enabled);
        play.setVisibility(idle ? View.VISIBLE : View.INVISIBLE);
        stopPlay.setVisibility(idle ? View.INVISIBLE : View.VISIBLE);
        label.setText(idle ? R.string.play : R.string.stop);
    }

    /**
     * Same pattern as setPlayControls, applied to the record and stop-record pair and
     * label_record.
     */
    private void setRecordControls(boolean idle, boolean enabled) {
        View record = findViewById(R.id.button_record);
        View stopRecord = findViewById(R.id.button_stoprecord);
        TextView label = (TextView)findViewById(R.id.label_record);

        record.setEnabled(enabled);
        stopRecord.setEnabled(enabled);
        record.setVisibility(idle ? View.VISIBLE : View.INVISIBLE);
        stopRecord.setVisibility(idle ? View.INVISIBLE : View.VISIBLE);
        label.setText(idle ? R.string.record : R.string.stop);
    }

    @Override
    public void resetControls() {
        // Posted to the UI thread because it changes views and may be called from another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Tick preview.
                try {
                    // The check mark goes on the row whose position matches currentSegment in
                    // segments. If the segment is not found, indexOf gives -1 and getChildAt
                    // returns null. The resulting exception is caught, so the controls below are
                    // still reset.
                    int index = segments.indexOf(currentSegment);
                    View row = scenePicker.getChildAt(index);
                    View check = row.findViewById(R.id.image_check);
                    check.setVisibility(View.VISIBLE);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Play is enabled only when the segment reports that it can be previewed.
                setPlayControls(true, currentSegment.canPreview());
                setRecordControls(true, true);
                previewButton.setEnabled(true);

                // continue action.
                if (pendingAction != null) {
                    pendingAction.run();
                    pendingAction = null;
                }
            }
        });
    }

    void selectSegment(int index) {
        // Tapping the already selected segment skips the reload and audio; it only refreshes the
        // highlight and the controls.
        if (currentSegment != segments.get(index)) {

            Segment oldSegment = currentSegment;
            if (oldSegment != null) {
                // The old segment's layers are detached before the new segment loads, so only one
                // segment is ever attached to sceneView.
                oldSegment.detachLayers();
            }

            currentSegment = segments.get(index);
            currentSegment.load();

            Log.d("ASS", "load preview = " + index);

            // Attaching is posted to sceneView's queue. The runnable reads currentSegment when it
            // runs, so if another selection happens first, the later segment is the one attached.
            sceneView.post(new Runnable() {
                @Override
                public void run() {

                    Log.d("ASS", "Current segment = " + currentSegment.name);
                    Log.d("ASS", "Current segment = " + currentSegment.getTypeLabel());
                    currentSegment.attachTo(sceneView);
                }
            });

            // The segment's audio plays on every change of selection.
            playSegmentAudio();
        }

        // Only the selected row gets the dark grey background (0xff7d7d7d), the green thumbnail
        // background, the visible audio button and white title text. Every other row gets light
        // grey, a transparent background (alpha 0), a hidden button and grey text.
        for (int i = 0; i < scenePicker.getChildCount(); i++) {
            View row = scenePicker.getChildAt(i);
            View background = row.findViewById(R.id.view_background);
            background.setBackgroundColor( i == index ? 0xff7d7d7d : 0xffdddddd);

            View thumbnail = row.findViewById(R.id.image_thumbnail);
            thumbnail.setBackgroundColor( i == index ? 0xff00ff00 : 0x00000000);

            row.findViewById(R.id.button_audio).setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);

            TextView title = (TextView)row.findViewById(R.id.text_title);
            title.setTextColor(i == index ? 0xffffffff : 0xff888888);
        }

        setPlayControls(true, currentSegment.canPreview());
        setRecordControls(true, true);
        previewButton.setEnabled(true);
    }

    @Override
    public void onFrame(final Bitmap frame, final float time, final Quad points, final Bitmap qr, final Object source) {
        // Frames from the camera are dropped while framesEnabled is false, which is during
        // playback and after onStop.
        if (source == webcam && !webcam.framesEnabled)
            return;

        // Also returns when currentSegment is null, because instanceof is false for null.
        if (!(currentSegment instanceof WebcamLayer))
            return;

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // onStop may have cleared the segment before this runs.
                    if (currentSegment instanceof WebcamLayer)
                        ((WebcamLayer)currentSegment).showFrame(frame);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Segments that are not WebcamLayer are left out, so the picker, preview check and recording
     * only ever see webcam segments.
     */
    void loadSegments() {
        segments = new ArrayList<>();
        for (Segment s : project.segments) {
            if (!(s instanceof WebcamLayer))
                continue;

            // Registers this activity so the segment reports a stop through onSegmentStopped.
            s.setListener(this);
            segments.add(s);
        }
    }

    @Override
    public void back(View view) {
        onBackPressed();
    }

    void populateThumbnails() {
        scenePicker.removeAllViews();
        int i = 0;
        for (Segment s : segments) {

            View infoView = getLayoutInflater().inflate(R.layout.row_speak, scenePicker, false);
            scenePicker.addView(infoView);

            // Height 0 with weight 1 makes the rows share the picker's height equally; four
            // segments get a quarter each.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) infoView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = 0;
            params.weight = 1.0f;
            infoView.setClickable(true);
            infoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is looked up when the click happens, so it always matches the
                    // row's current position.
                    int index = scenePicker.indexOfChild(v);
                    selectSegment(index);
                }
            });

            TextView title = (TextView)infoView.findViewById(R.id.text_title);
            title.setText(s.name);

            ImageView thumb = (ImageView) infoView.findViewById(R.id.image_thumbnail);
            // The image number counts from 1 in segment order: the first row loads
            // resources/Q1.jpg, the second Q2.jpg. decodeFile returns null for a missing file,
            // which leaves the thumbnail empty.
            Bitmap bitmap = BitmapFactory.decodeFile(PathUtils.resolvePath(project.folder, "resources/Q" + (++i) + ".jpg"));
            thumb.setImageBitmap(bitmap);

            ImageView check = (ImageView) infoView.findViewById(R.id.image_check);
            // Segments that can already be previewed show the check mark from the start.
            check.setVisibility(s.canPreview() ? View.VISIBLE : View.INVISIBLE);

            ImageButton buttonAudio = (ImageButton) infoView.findViewById(R.id.button_audio);
            buttonAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Plays the current segment's audio, not this row's. selectSegment shows the
                    // audio button only on the selected row, so the two are the same.
                    if (currentSegment instanceof WebcamLayer) {
                        playSegmentAudio();

                    }
                }
            });
        }
    }

    void showFaceFragment() {
        CountdownFragment fragment = CountdownFragment.newInstance();
        // The countdown covers fragment_container; when it ends, onCountdownFinished removes it.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit();
    }

    void playSegmentAudio() {
        if ( currentSegment instanceof WebcamLayer) {
            ((WebcamLayer)currentSegment).playSegmentAudio();
        }
    }

    @Override
    public void onCountdownFinished() {
        // The countdown fragment is removed before recording starts.
        Fragment step = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (step != null)
            getSupportFragmentManager().beginTransaction().remove(step).commit();

        // The cast relies on startRecord having checked for a WebcamLayer before it showed the
        // countdown.
        WebcamLayer layer = (WebcamLayer)currentSegment;
        Log.d("ASS", "Recording path = " + layer.getWebcamPath());
        Log.d("ASS", "Face path = " + layer.resolvePath("face.xml"));

        // The take is written to the layer's webcam path, together with a face.xml path resolved
        // by the layer.
        webcam.startRecording(layer.getWebcamPath(), layer.resolvePath("face.xml"));
    }

    @Override
    public void onSegmentStopped(final Segment segment) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After a stop, the controls return to idle. Record is enabled only for a
                // WebcamLayer, and frames are turned back on so the live camera shows again.
                setPlayControls(true, currentSegment.canPreview());
                setRecordControls(true, currentSegment instanceof WebcamLayer);
                previewButton.setEnabled(true);

                webcam.framesEnabled = true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If there is no project, the method returns right after finish so no views are set up.
        this.project = ((App)getApplicationContext()).norviBex;
        if (project == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_speak);

        setHeaderTitle(project.remote.story.name);

        sceneView = (FrameLayout) findViewById(R.id.speak_view_scene);
        scenePicker = (LinearLayout) findViewById(R.id.speak_view_scenepicker);

        RelativeLayout camera = (RelativeLayout) findViewById(R.id.speak_view_webcam);
        // The recorder is itself a view. It is added to speak_view_webcam and then sized to fill
        // it through the RelativeLayout params created by addView.
        webcam = new StrokeRecorder(this, this);
        camera.addView(webcam);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webcam.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        previewButton = (Button)findViewById(R.id.button_preview);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onStop normally clears currentSegment already, so this detaches only a segment that is
        // still set.
        if (currentSegment != null)
            currentSegment.detachLayers();
        currentSegment = null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Segments are loaded before the camera starts with detection off and frames on. The rows
        // are built in a post to scenePicker, and the first segment is selected only when there is
        // at least one.
        loadSegments();

        webcam.startCamera();
        webcam.detecting = false;
        webcam.framesEnabled = true;

        scenePicker.post(new Runnable() {
            @Override
            public void run() {
                populateThumbnails();
                if (segments.size() > 0)
                    selectSegment(0);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Frames are turned off before the camera stops. A WebcamLayer's segment audio is stopped
        // before its layers are detached.
        webcam.framesEnabled = false;
        webcam.stopCamera();

        if (currentSegment != null) {
            if (currentSegment instanceof WebcamLayer) {
                ((WebcamLayer) currentSegment).stopSegmentAudio();
            }
            currentSegment.detachLayers();
            currentSegment = null;
        }
    }

    public void preview(View view) {

        // Every webcam segment must be previewable. The first one that is not shows a dialog and
        // stops the preview from opening.
        for (Segment segment : segments) {
            if (!(segment instanceof WebcamLayer)) {
                continue;
            }

            if (!segment.canPreview()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.incomplete_action)
                        .setMessage(R.string.answer_all)
                        .setPositiveButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
                return;
            }
        }

        startActivity(new Intent(this, SpeakPreviewActivity.class));
    }

    public void startPlayback(View view) {
        Log.d("Record", "Start playback!");

        // Shows stop-play, disables record and preview, and turns frames off so live camera frames
        // don't replace the playback.
        setPlayControls(false, true);
        setRecordControls(true, false);
        previewButton.setEnabled(false);
        webcam.framesEnabled = false;

        currentSegment.play();
    }

    public void startRecord(View view) {

        // A second start while already recording is ignored, as is any segment that is not a
        // webcam segment.
        if (webcam.recording)
            return;

        if (!(currentSegment instanceof WebcamLayer))
            return;

        Log.d("TAG", "Start record!");

        // Any running playback is stopped, and frames are turned on so the live camera shows
        // during the countdown.
        currentSegment.stop();
        webcam.framesEnabled = true;

        // Play is disabled and stop-record is shown for the length of the take.
        setPlayControls(true, false);
        setRecordControls(false, true);
        previewButton.setEnabled(false);

        showFaceFragment();
    }

    public void stopPlayback(View view) {
        currentSegment.stop();
    }

    /**
     * The controls stay disabled here. Only resetControls and onSegmentStopped enable them again.
     */
    public void stopRecord(View view) {
        setPlayControls(true, false);
        setRecordControls(true, false);
        previewButton.setEnabled(false);

        // The controls are disabled before stopRecording is called, so no other action can start
        // while the take is closing.
        webcam.stopRecording();
    }
}
