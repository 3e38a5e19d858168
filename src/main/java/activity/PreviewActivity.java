/*
 * Previews the current project in a player run by VideoPreviewController and closes at once when
 * no project is open. The controller is attached to the player view with the project and follows
 * the activity lifecycle, resuming on start, pausing on pause and stopping on stop. The subtitle
 * and credit switches pass their state to it and keep their labels in step. Publishing uploads at
 * once, while encoding asks for confirmation first.
 */
package activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.project.Project;
import app.project.ProjectManager;
import com.beltato.mooo.android.R;
import com.beltato.moooplus.VideoPreviewController;

public class PreviewActivity extends BaseActivity {

    VideoPreviewController controller;
    SwitchCompat creditSwitch, subtitleSwitch;

    /**
     * Picks the label and on/off text that belong to the given switch and darkens the label while
     * checked; any other switch is ignored.
     */
    private void refreshLabel(SwitchCompat source) {
        TextView label;
        int id;

        if (source == subtitleSwitch) {
            label = findViewById(R.id.label_subtitle);
            id = source.isChecked() ? R.string.subtitle_on : R.string.subtitle_off;
        } else if (source == creditSwitch) {
            label = findViewById(R.id.label_credit);
            id = source.isChecked() ? R.string.credit_on : R.string.credit_off;
        } else
            return;
        label.setText(id);
        label.setTextColor(source.isChecked() ? 0xFF000000 : 0xFF444444);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Project project = ProjectManager.getCurrent();
        // Returning before setContentView leaves this instance with no layout and no controller.
        if (project == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_preview);

        setHeaderTitle(project.story.name);

        controller = new VideoPreviewController();
        controller.attachView(findViewById(R.id.player), project);

        View publishButton = findViewById(R.id.button_publish);
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.upload();
            }
        });
        // A project without a server id cannot upload; INVISIBLE hides the button's group but
        // keeps its space in the layout.
        if (!project.hasServerId()) {
            ((ViewGroup) publishButton.getParent()).setVisibility(View.INVISIBLE);
        }

        View encodeButton = findViewById(R.id.button_encode);
        encodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // controller.publish runs only after the user confirms the warning; cancel does
                // nothing.
                new AlertDialog.Builder(view.getContext())
                        .setTitle(R.string.warning)
                        .setMessage(R.string.encode_message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                controller.publish();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });

        subtitleSwitch = findViewById(R.id.switch_subtitle);
        creditSwitch = findViewById(R.id.switch_credit);

        // Switches start from the project's saved flags, and the labels are refreshed here so they
        // match that starting state.
        subtitleSwitch.setChecked(project.subtitle);
        creditSwitch.setChecked(project.creditName);

        refreshLabel(subtitleSwitch);
        refreshLabel(creditSwitch);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("ASS", "On player pause");
        controller.pause();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ASS", "On player start");
        controller.resume();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ASS", "On player stop");
        controller.stop();
    }

    /**
     * Passes the switch's current state to the controller, then updates its label to match.
     */
    public void toggleCredit(View view) {
        controller.setCreditsEnabled(creditSwitch.isChecked());
        refreshLabel(creditSwitch);
    }

    /**
     * Same as toggleCredit, for subtitles.
     */
    public void toggleSubtitle(View view) {
        controller.setSubtitlesEnabled(subtitleSwitch.isChecked());
        refreshLabel(subtitleSwitch);
    }
}
