/*
 * Checks the word-card screen opened from Hot Day's spell button. card() reads the first text in
 * the card frame, picture() reads the bitmap shown for the card, and swipe() sends a down and an
 * up touch at the same height so only the horizontal travel varies. The tests step through cards
 * by swipe and by thumbnail tap, check each word's sound and translation, keep a word's card when
 * its picture is missing and skip blank lines in the lists, and check the audio button plays
 * nothing when there are no words.
 */
package spell;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import activity.QuizMCQActivity;
import activity.SpellActivity;

import com.beltato.mooo.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The word cards. */
public class SpellTest extends StoryScreenTest {
    private SpellActivity spell;

    private String card() {
        // A card reads the word, a newline, then its translation in brackets, e.g. "cow\n(牛)".
        return ((TextView) ((FrameLayout) spell.findViewById(R.id.view_content)).getChildAt(0)).getText().toString();
    }

    private Object picture() {
        // Gives null when the drawable holds no bitmap; an image view with no drawable at all
        // would throw instead.
        return ((BitmapDrawable) ((ImageView) spell.findViewById(R.id.image_content)).getDrawable()).getBitmap();
    }

    private void swipe(float fromX, float toX) {
        View image = spell.findViewById(R.id.image_content);
        // Both events use time 0 and y 10, so the gesture is read from x alone.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void cardsStepThroughTheWordsWithTranslations() {
        Intent intent = openHotDay(R.id.button_spell);
        // The spell button's intent names SpellActivity, and the activity is built from that same
        // intent.
        assertEquals(SpellActivity.class.getName(), intent.getComponent().getClassName());
        spell = Robolectric.buildActivity(SpellActivity.class, intent).setup().get();
        idleFor(0);
        ViewGroup grid = spell.findViewById(R.id.scroll_thumb);
        // One thumbnail per word.
        assertEquals(4, grid.getChildCount());
        assertEquals("cow\n(牛)", card());
        assertEquals("Words/cow.mp3", lastPlayed());
        // Hidden for a pupil, the login that openHotDay uses.
        assertEquals(View.GONE, spell.findViewById(R.id.view_annotation).getVisibility()); // a pupil
        // Moving right (10 to 200) steps forward from cow to duck; moving left (200 to 10) later
        // steps back from hat to sun.
        swipe(10, 200);
        assertEquals("duck\n(鸭子)", card());
        assertEquals("Words/duck.mp3", lastPlayed());
        // Tapping the fourth thumbnail jumps straight to hat.
        grid.getChildAt(3).performClick();
        assertEquals("hat\n(帽子)", card());
        swipe(200, 10);
        assertEquals("sun\n(太阳)", card());
        spell.findViewById(R.id.button_quiz).performClick();
        Intent quiz = shadowOf(spell).getNextStartedActivity();
        // The quiz button starts the multiple-choice quiz for this story and passes its title.
        assertEquals(QuizMCQActivity.class.getName(), quiz.getComponent().getClassName()); // Hot Day's quiz_mcq
        assertEquals("Hot Day", quiz.getStringExtra("story"));
    }

    @Test
    public void aWordWithoutImageKeepsItsCard() throws Exception {
        Intent intent = openHotDay(R.id.button_spell);
        assertTrue(storyFile("Games/duck.jpg").delete());
        // A blank line goes into both lists, the Chinese one in UTF-16; still four cards, and duck
        // stays paired with 鸭子, so blank lines are skipped in step.
        java.nio.file.Files.write(storyFile("Games/EN.txt").toPath(), "cow\n\nduck\nsun\nhat\n".getBytes("UTF-8"));
        java.nio.file.Files.write(storyFile("Games/ZH.txt").toPath(), "牛\n\n鸭子\n太阳\n帽子\n".getBytes("UTF-16"));
        spell = Robolectric.buildActivity(SpellActivity.class, intent).setup().get();
        idleFor(0);
        ViewGroup grid = spell.findViewById(R.id.scroll_thumb);
        assertEquals(4, grid.getChildCount());
        grid.getChildAt(1).performClick();
        assertEquals("duck\n(鸭子)", card());
        // duck.jpg was deleted, so the card has text but no bitmap.
        assertNull(picture());
        grid.getChildAt(2).performClick();
        assertEquals("sun\n(太阳)", card());
        assertEquals("Words/sun.mp3", lastPlayed());
        // Other words keep their pictures.
        assertNotNull(picture());
    }

    @Test
    public void aStoryWithoutWordsPlaysNothingOnTheAudioButton() {
        Intent intent = openHotDay(R.id.button_spell);
        assertTrue(storyFile("Games/EN.txt").delete());
        assertTrue(storyFile("Games/ZH.txt").delete());
        spell = Robolectric.buildActivity(SpellActivity.class, intent).setup().get();
        idleFor(0);
        assertEquals(0, ((ViewGroup) spell.findViewById(R.id.scroll_thumb)).getChildCount());
        // The count of sounds given to the player must not grow after the tap.
        int sounds = played.size();
        spell.findViewById(R.id.button_audio).performClick();
        assertEquals(sounds, played.size());
    }
}
