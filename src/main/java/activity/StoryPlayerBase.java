package activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.beltato.mooo.android.R;

/**
 * Base of the feed players (Act and Speak): shows the player layout, whose "player" view the
 * preview controllers bind to, and goes back when the video cannot be played.
 */
public class StoryPlayerBase extends AppCompatActivity {

    /** The feed video picked to play. The host sets it before starting a player. */
    public static class VideoSelection {
        /** The project id of the feed item. */
        public static int videoId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storyplayer);
    }

    /** Called on the UI thread when no local story matches the project's story file. */
    void onLoadFailed() {
        onBackPressed();
    }
}
