package activity;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.beltato.mooo.android.R;

/**
 * Base of the app's screens: the header (layout/header.xml, included by the screens that show one)
 * with the screen's title and a back button, and the story hook of the story screens.
 */
public class BaseActivity extends AppCompatActivity {
    /** Request code of the activities a screen starts for a result. */
    public static final int REQUEST_CODE = 1000;

    /** Shows the title in the header; a screen without the header shows none. */
    public void setHeaderTitle(String title) {
        TextView header = findViewById(R.id.header_title);
        if (header != null) header.setText(title);
    }

    /** The header's back button (android:onClick="back"). */
    public void back(View view) {
        onBackPressed();
    }

    /** Story screens pass the "story" extra, the story's name, which the header shows. */
    protected void loadStory(String storyName) {
        setHeaderTitle(storyName);
    }
}
