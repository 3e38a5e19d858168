/*
 * Opens the read-aloud book from the intent the Hot Day story screen fires, and checks through
 * StoryScreenTest's played record which audio plays as the ViewPager turns. One test covers the
 * normal order up to the listen-again page. Another has a missing alternate-language file that
 * plays nothing, and a third has a missing page image that shortens the book.
 */
package spell;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import activity.ListenActivity;

import com.beltato.mooo.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The read-aloud book. */
public class ListenTest extends StoryScreenTest {
    private ListenActivity book;
    private ViewPager pager;

    private void open(Intent intent) {
        // Fails early if the button opened a different activity.
        assertEquals(ListenActivity.class.getName(), intent.getComponent().getClassName());
        book = Robolectric.buildActivity(ListenActivity.class, intent).setup().get();
        pager = book.findViewById(R.id.pager);
    }

    @Test
    public void turningThePagesPlaysEachPageThenListenAgain() {
        open(openHotDay(R.id.button_listen));
        assertEquals(4, pager.getAdapter().getCount()); // three pages and the end page
        assertEquals("book/0.mp3", lastPlayed());
        idleFor(1400); // the page's audio ends, then the ding
        assertEquals(String.valueOf(R.raw.ding2), lastPlayed());
        for (int i = 1; i < 3; i++) {
            pager.setCurrentItem(i);
            assertEquals("book/" + i + ".mp3", lastPlayed());
        }
        pager.setCurrentItem(3);
        assertEquals(String.valueOf(R.raw.listen_again), lastPlayed());
        book.findViewById(R.id.button_restart).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("book/0.mp3", lastPlayed());
        book.findViewById(R.id.button_exit).performClick();
        assertTrue(book.isFinishing());
    }

    @Test
    public void alternateLanguageAudioMissingPlaysNothing() {
        Intent intent = openHotDay(R.id.button_listen);
        // Deleted before open, so the book is built without page 1's alternate audio.
        assertTrue(storyFile("book/ZH/1.mp3").delete());
        open(intent);
        View alt = book.findViewById(R.id.button_audio_alt);
        assertEquals(View.VISIBLE, alt.getVisibility());
        idleFor(2000); // the page's audio and the ding are over
        alt.performClick();
        assertEquals("book/ZH/0.mp3", lastPlayed());
        pager.setCurrentItem(1);
        idleFor(2000);
        // Counted first; an unchanged count after the click shows nothing new was played.
        int count = played.size();
        alt.performClick();
        assertEquals(count, played.size());
        book.findViewById(R.id.button_replay).performClick();
        assertEquals("book/1.mp3", lastPlayed());
    }

    @Test
    public void aGapInThePageFilesEndsTheBook() {
        Intent intent = openHotDay(R.id.button_listen);
        // Page 1's image is gone, so the book stops after page 0.
        assertTrue(storyFile("book/1.jpg").delete());
        open(intent);
        assertEquals(2, pager.getAdapter().getCount()); // page 0 and the end page
        assertEquals("book/0.mp3", lastPlayed());
        pager.setCurrentItem(1);
        assertEquals(String.valueOf(R.raw.listen_again), lastPlayed());
    }
}
