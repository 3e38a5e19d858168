/*
 * Shows the current project's story characters as rows and lets the project owner assign a member
 * to each one. Tapping a row calls pickRolePhoto, which stores the row index and adds an
 * ActorPickerFragment. The picker calls back onActorSelected, which writes the member's thumbnail
 * to the character's photo path, copies the names, saves the castings, notifies ProjectService and
 * rebuilds the rows. onStart reloads castings and rebuilds the rows each time the activity becomes
 * visible. The next button moves to RecordActivity only once every character has a name or
 * username, and back closes an open picker before leaving.
 */
package activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import adapter.CharacterAdapter;

import app.project.Project;
import app.project.ProjectManager;
import app.project.ProjectService;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.ImageItem;

import fragments.ActorPickerFragment;

import portfolio.Member;

import java.io.File;
import java.io.FileOutputStream;

public class RoleActivity extends BaseActivity implements ActorPickerFragment.ActorPickerListener {

    /**
     * Set from ProjectManager.getCurrent in onCreate; every other method reads it without a null
     * check.
     */
    private Project project ;
    /**
     * Index into project.story.characters of the row last tapped. The picker callback receives
     * only a Member, so this is how onActorSelected knows which character to change.
     */
    int selectedIndex;

    LinearLayout rolesContainer;

    CharacterAdapter adapter;

    void pickRolePhoto(int index) {
        // Non-owners get a toast and the buzz sound, and no picker opens. soundPool and
        // buzzSoundId must already be set up by onCreate.
        if (!project.isOwner())
        {
            Toast.makeText(this,"You are not the project leader. You cannot change this assignment.",Toast.LENGTH_LONG).show();
            soundPool.play(buzzSoundId, 1, 1, 1, 0, 1);
            return;
        }

        this.selectedIndex = index;

        ActorPickerFragment fragment = ActorPickerFragment.newInstance();
        fragment.setListener(this);
        // The picker sits in fragment_container over the rows until onBackPressed removes it.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit();
    }

    @Override
    public void onActorSelected(Member actor) {
        ImageItem item = project.story.characters.get(selectedIndex);
        String imagePath = AppUtils.getStoragePath(project.getPhotoPath(item));
        // The old photo is deleted before anything is written. If the member has no thumbnail or
        // the write fails, the character is left with no photo file rather than the previous one.
        new File(imagePath).delete();

        Bitmap b = actor.loadThumb();
        if (b!= null) {
            try {
                FileOutputStream out = new FileOutputStream(imagePath);
                // PNG is lossless, so the quality argument of 90 has no effect.
                b.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
            } catch (Exception e) {
                // A failed write is only logged; the names below are still copied and saved.
                e.printStackTrace();
            }
        }

        // Names are copied whether or not a thumbnail was written. goToRecord checks these two
        // fields.
        item.fullName = actor.fullName;
        item.username = actor.username;

        // Saved locally first, then sent to ProjectService, then the rows are rebuilt so the new
        // photo and name appear.
        project.saveCastings();
        ProjectService.getInstance().updateCharacters(project);
        refreshRoles();
    }

    private void refreshRoles() {
        // The rows are rebuilt from scratch. Each call removes all views and inflates one new
        // holder per adapter item, binding holder i to character i, so the row order matches the
        // character list.
        rolesContainer.removeAllViews();

        for (int i = 0; i < adapter.getItemCount(); i++) {
            CharacterAdapter.CharacterHolder viewHolder = adapter.inflateHolder(rolesContainer, 0);
            rolesContainer.addView(viewHolder.getRoot());
            adapter.bindHolder(viewHolder, i);
        }
    }

    void saveProject() {
        project.saveCastings();
    }

    void goToRecord() {
        saveProject();

        // A character counts as unassigned only when both fullName and username are null. Either
        // field set, even to an empty string, passes.
        boolean needsAssignment = false;
        for (ImageItem item : project.story.characters)
        {
            if (item.fullName == null && item.username == null)
            {
                needsAssignment = true;
                break;
            }
        }

        if (needsAssignment)
        {
            // The singular message is used only when the story has exactly one character.
            String msg = project.story.characters.size() == 1 ? "Complete the photo and name to continue." : "Complete all photos and names to continue.";

            new AlertDialog.Builder(this)
                    .setTitle(R.string.warning)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
            // The user stays on this screen after dismissing the dialog.
            return;
        }

        Intent i = new Intent(RoleActivity.this, RecordActivity.class);
        startActivity(i);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {

        Log.d("Fragment", "On result");
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 111 and RESULT_OK is only logged; nothing else changes.
        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("Role", "Pic saved");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the picker fragment first if one is in the container. Only when the
        // container is empty does the activity's default back behaviour run.
        androidx.fragment.app.Fragment step = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (step != null)
            getSupportFragmentManager().beginTransaction().remove(step).commit();
        else
            super.onBackPressed();
    }

    /**
     * Created in onCreate, and released and set to null in onDestroy.
     */
    SoundPool soundPool;
    int buzzSoundId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_role);
        this.project = ProjectManager.getCurrent();

        setHeaderTitle(project.story.name);

        rolesContainer = (LinearLayout) findViewById(R.id.view_roles);
        // The adapter wraps the same characters list, so item edits in onActorSelected show up on
        // the next refreshRoles.
        adapter = new CharacterAdapter(project.story.characters);
        adapter.listener = new CharacterAdapter.OnCharacterClickListener() {
            @Override
            public void onCharacterClick(int index) {
                pickRolePhoto(index);
            }
        };

        ((ImageButton) findViewById(R.id.button_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToRecord();
            }
        });

        soundPool = new SoundPool.Builder().build();
        // The returned id is kept for pickRolePhoto's buzz on a non-owner tap.
        buzzSoundId = soundPool.load(this, R.raw.buzz,1);
    }

    @Override
    public void onDestroy() {
        Log.d("Role", "On destroy");
        super.onDestroy();
        if (soundPool != null)
        {
            soundPool.release();
        }
        soundPool = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Castings are reloaded and the rows rebuilt every time the activity becomes visible, for
        // example on returning from RecordActivity.
        Log.d("Role", "Current project = " + project.getName());
        this.project.loadCastings();
        refreshRoles();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
