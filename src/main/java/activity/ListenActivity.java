/*
 * Shows a picture book whose pages are numbered JPEG images in the story's "book" folder, in a
 * ViewPager with one extra closing page. Selecting a page plays that page's numbered MP3, and the
 * closing page plays listen_again. If a ZH or EN subfolder exists, a button plays that language's
 * audio for the current page. One MediaPlayer is kept in mediaPlayer, and releaseAudio always
 * nulls it. scanPages must run before the adapter is built, because pageCount sets the page count.
 */
package activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.StoryManager;
import com.beltato.moooplus.StoryEntry;
import com.beltato.moooplus.AppUtils;

import java.io.File;
import java.util.Locale;

public class ListenActivity extends BaseActivity {

    ViewPager pager;
    PageAdapter pagerAdapter;
    int pageCount;
    StoryEntry story;
    MediaPlayer mediaPlayer;
    /**
     * Path of the file last started, so the same file is not restarted; null lets the next request
     * play. The play buttons clear it to force a replay.
     */
    String currentAudioPath;
    /**
     * First of ZH or EN whose subfolder exists, or null, which hides the alternate-audio button.
     */
    String language;

    private void hideSystemUi() {
        // immersive sticky full screen, navigation hidden
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    void scanPages() {
        String bookPath = AppUtils.getStoragePath(story.resolvePath("book"));

        pageCount = 0;

        // pages are numbered images 0.jpg, 1.jpg, ... without gaps
        while (true) {
            String path = String.format(Locale.US, "%s/%d.jpg", bookPath, pageCount);
            Log.d("YAY", "Check file at " + path);
            if (!new File(path).exists())
                break;

            // For files 0.jpg, 1.jpg and 3.jpg the loop stops at 2, so pageCount is 2 and 3.jpg is
            // never shown.
            ++pageCount;
        }

        Log.d("YAY", "Set page count = " + pageCount);

        language = null;

        // ZH is checked first, so a book with both folders uses ZH.
        String[] languages = {"ZH", "EN"};
        for (String l : languages) {
            String path = bookPath + "/" + l;
            File f = new File(path);
            if (f.exists()) {
                language = l;
                break;
            }
        }
    }

    void playPageAudio(int index) {


        Log.d("ASS", "Play audio!");
        String bookPath = AppUtils.getStoragePath(story.resolvePath("book"));
        String mp3Path = String.format(Locale.US, "%s/%d.mp3", bookPath, index);

        // Asking again for the file already started leaves playback untouched.
        if (mp3Path.equals(currentAudioPath))
            return;

        releaseAudio();

        // index equal to pageCount is the extra closing page: with pageCount 5 it is position 5.
        // It has no image and plays listen_again, and currentAudioPath is cleared so revisiting
        // the page plays it again.
        if (index == pageCount) {
            currentAudioPath = null;
            try {
                mediaPlayer = MediaPlayer.create(this, R.raw.listen_again);
                mediaPlayer.start();
            } catch (Exception e) {
                releaseAudio();
            }
        } else {

            // A page without its MP3 stays silent with no player held.
            if (!new File(mp3Path).exists()) {
                releaseAudio();
                currentAudioPath = null;
                return;
            }

            currentAudioPath = mp3Path;

            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(mp3Path);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        releaseAudio();
                        // One second after the page audio ends, ding2 plays, but only if nothing
                        // else has started in the meantime.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAudioIdle()) {
                                    try {
                                        mediaPlayer = MediaPlayer.create(ListenActivity.this, R.raw.ding2);
                                        mediaPlayer.start();
                                    } catch (Exception e) {
                                        releaseAudio();
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                releaseAudio();
            }
        }
    }

    void playAltAudio(int index) {


        String bookPath = AppUtils.getStoragePath(story.resolvePath("book"));
        // Reads bookPath/<language>/<index>.mp3; for example, page 2 in EN gives
        // .../book/EN/2.mp3.
        String mp3Path = String.format(Locale.US, "%s/%s/%d.mp3", bookPath, language, index);
        // The closing page has no alternate audio.
        if (index == pageCount)
            return;

        if (mp3Path.equals(currentAudioPath))
            return;

        releaseAudio();

        if (new File(mp3Path).exists()) {
            currentAudioPath = mp3Path;
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(mp3Path);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        releaseAudio();
                    }
                });
                mediaPlayer.prepare();
                mediaPlayer.start();
                Log.d("ASS", "Play audio: " + currentAudioPath);
            } catch (Exception e) {
                releaseAudio();
            }
        } else {
            // A missing alternate file leaves nothing playing and nothing to deduplicate.
            currentAudioPath = null;
        }
    }

    boolean isAudioIdle() {
        // Idle means there is no player or the player has stopped; the buttons only act when this
        // is true.
        return mediaPlayer == null || !mediaPlayer.isPlaying();
    }

    void releaseAudio() {
        try {
            if (mediaPlayer != null) {
                Log.d("ASS", "Release audio");
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // mediaPlayer is nulled even if stop, reset or release throws, so the next play always
            // creates a new player.
            mediaPlayer = null;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.fragment_listen);

        Intent intent = getIntent();
        String storyName = intent.getStringExtra("story");

        loadStory(storyName);
        // The entry is looked up after loadStory(storyName), and scanPages and the adapter read
        // its "book" path.
        story = StoryManager.getInstance().findStoryByName(storyName);

        // Must run before PageAdapter is created, because getCount depends on pageCount.
        scanPages();

        Button altAudio = (Button) findViewById(R.id.button_audio_alt);
        altAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAudioIdle()) {
                    // Clearing the path lets the same alternate file play again.
                    currentAudioPath = null;
                    playAltAudio(pager.getCurrentItem());
                }
            }
        });
        // The button background shows the detected language, and the button is hidden when no
        // language folder exists.
        if (language != null)
            altAudio.setBackgroundResource(language.equals("ZH") ? R.drawable.button_audio_zh : R.drawable.button_audio_en);
        altAudio.setVisibility(language == null ? View.GONE : View.VISIBLE);
        findViewById(R.id.button_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new PageAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {

                // Each page change releases the current audio and plays the new page's audio.
                playPageAudio(i);
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Playback starts on onStart and is released in onStop, so audio follows the visible
        // lifecycle.
        playPageAudio(pager.getCurrentItem());

    }

    @Override
    public void onStop() {
        // Audio is released before the superclass stops the activity.
        releaseAudio();
        super.onStop();
    }

    public void playAudio(View view) {

        if (isAudioIdle()) {
            // Clearing the path forces the current page's audio to restart even if it was the last
            // file played.
            currentAudioPath = null;
            playPageAudio(pager.getCurrentItem());
        }
    }

    public void reset(View view) {
        pager.setCurrentItem(0);
    }

    public static class PageFragment extends Fragment {

        /**
         * Null for the closing page, which then shows an empty ImageView.
         */
        String imagePath;
        int pageIndex;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {

            ImageView imageView = new ImageView(getContext());
            if (imagePath != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                imageView.setImageBitmap(bitmap);
            }
            return imageView;
        }
    }

    private class PageAdapter extends FragmentStatePagerAdapter {

        PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One more than pageCount, for the closing page.
            return pageCount + 1;
        }

        @Override
        public Fragment getItem(int position) {
            final PageFragment f = new PageFragment();
            String bookPath = AppUtils.getStoragePath(story.resolvePath("book"));
            f.pageIndex = position;
            // Only positions below pageCount have an image; position pageCount gets none.
            if (position < pageCount) {
                f.imagePath = String.format(Locale.US, "%s/%d.jpg", bookPath, position);
            }
            return f;
        }
    }
}
