/*
 * Shows a preview of the app-level norvibex project and offers publish and encode actions.
 * onCreate binds a PreviewController to the player view; onStart starts the preview, onPause stops
 * it and onStop pauses it. The publish button is hidden when the session needs a login, and its
 * whole parent is hidden when the remote project has no server id. Publish goes straight to
 * onUploadClicked, while encode asks for confirmation and then calls onPublishClicked.
 */
package activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.App;
import com.beltato.moooplus.PreviewController;
import com.beltato.moooplus.Session;

import norvibex.Project;

public class SpeakPreviewActivity extends BaseActivity {

    PreviewController player;

    @Override
    public void back(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Project project = ((App)getApplicationContext()).norviBex;
        // With no project the activity finishes and returns before any view is set up.
        if (project == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_speakpreview);
        setHeaderTitle(project.remote.story.name);

        player = new PreviewController();
        player.bind(findViewById(R.id.player), project);

        View publish = findViewById(R.id.button_publish);
        publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish(null);
            }
        });
        // GONE removes the button from the layout; the parent row below is only made INVISIBLE, so
        // it keeps its space.
        publish.setVisibility(Session.getInstance().needsLogin() ? View.GONE : View.VISIBLE);

        if (!project.remote.hasServerId()) {
            ViewGroup vg = (ViewGroup) publish.getParent();
            vg.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.stopPreview();
    }

    @Override
    protected void onStart() {
        super.onStart();
        player.startPreview();
    }

    @Override
    protected void onStop() {
        super.onStop();
        player.pause();
    }

    public void publish(View view) {
        player.onUploadClicked();
    }

    public void encode(View view) {
        // The dialog uses the tapped view's context. Cancel just closes it, and only Yes calls
        // onPublishClicked.
        new AlertDialog.Builder(view.getContext())
            .setTitle(R.string.warning)
            .setMessage(R.string.encode_message)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    player.onPublishClicked();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
    }
}
