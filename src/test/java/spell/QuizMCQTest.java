/*
 * Drives the multiple-choice picture quiz under Robolectric, using the story download and sound
 * capture of StoryScreenTest. The helpers read the screen. heard() turns the last sound played
 * into the asked word, choices() gathers the three answer labels, and choice() picks a right or
 * wrong button by comparing each label with that word. The field quiz must be set before any
 * helper runs, because each helper reads the open activity. One test plays a whole round and
 * checks the score, the server post and the stored high score; the other checks the choices when
 * the story has no choice list.
 */
package spell;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import activity.QuizMCQActivity;

import com.beltato.mooo.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The picture quiz. The word asked is the one the pupil hears. */
public class QuizMCQTest extends StoryScreenTest {
    /**
     * The three answer buttons; every helper scans all of them in this order.
     */
    private static final int[] ANSWERS = {R.id.button_answer1, R.id.button_answer2, R.id.button_answer3};
    private QuizMCQActivity quiz;

    /**
     * Works only while the asked word is the last sound given to the player, e.g. "Words/cow.mp3"
     * gives "cow"; any later sound would be returned instead.
     */
    private String heard() {
        return lastPlayed().replace("Words/", "").replace(".mp3", "");
    }

    /**
     * A set, so button order does not matter; two equal labels would shrink it below three, which
     * the second test checks for.
     */
    private Set<String> choices() {
        Set<String> set = new HashSet<>();
        for (int id : ANSWERS) set.add(((Button) quiz.findViewById(id)).getText().toString());
        return set;
    }

    /** mcq.txt lists cow's distractors. */
    private void listedChoices() {
        // Only cow's distractors are known to the test, so any other asked word passes unchecked.
        if (heard().equals("cow")) assertEquals(new HashSet<>(Arrays.asList("cow", "cat", "pig")), choices());
    }

    /**
     * Returns the first button whose label equals the heard word when right is true, or the first
     * that differs when it is false; with no match it returns null and the caller's performClick
     * throws.
     */
    private Button choice(boolean right) {
        for (int id : ANSWERS) {
            Button b = quiz.findViewById(id);
            if (b.getText().toString().equals(heard()) == right) return b;
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) quiz.findViewById(id)).getText().toString();
    }

    @Test
    public void aPictureAnswerIsScored() {
        openHotDay(R.id.button_spell);
        ActivityController<QuizMCQActivity> screen = Robolectric.buildActivity(QuizMCQActivity.class, new Intent().putExtra("story", "Hot Day")).setup();
        quiz = screen.get();
        // First of the story's four words.
        assertEquals("1/4", text(R.id.label_progress));
        listedChoices();
        Button wrong = choice(false);
        wrong.performClick();
        // A wrong pick disables that button, keeps Next hidden and hides the first life icon.
        assertFalse(wrong.isEnabled());
        assertEquals(View.INVISIBLE, quiz.findViewById(R.id.view_next).getVisibility());
        assertEquals(View.INVISIBLE, ((ViewGroup) quiz.findViewById(R.id.view_life)).getChildAt(0).getVisibility());
        choice(true).performClick();
        // A right answer after one miss scores 5.
        assertEquals("5", text(R.id.label_score));
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.view_next).getVisibility());
        for (int i = 1; i < 4; i++) {
            quiz.findViewById(R.id.button_next).performClick();
            listedChoices();
            choice(true).performClick();
        }
        quiz.findViewById(R.id.button_next).performClick();
        // 5 for the first word plus 3 × 10 for the others gives 35, out of 4 words × 10.
        assertEquals("35/40", quizLog().get("status"));
        assertEquals("GOOD JOB!", text(R.id.label_message));
        // The high score is kept in the default preferences under the story's title.
        assertEquals(35, android.preference.PreferenceManager.getDefaultSharedPreferences(quiz).getInt("Hot Day", 0));
        screen.pause().stop(); // the pupil leaves before the end screen
        idleFor(4000);
    }

    @Test
    public void withoutAnMcqEntryTheChoicesAreOtherWords() {
        openHotDay(R.id.button_spell);
        // assertTrue also proves the choice list existed before the delete.
        assertTrue(storyFile("Games/mcq.txt").delete());
        quiz = Robolectric.buildActivity(QuizMCQActivity.class, new Intent().putExtra("story", "Hot Day")).setup().get();
        Set<String> words = new HashSet<>(Arrays.asList("cow", "duck", "sun", "hat"));
        for (int i = 0; i < 4; i++) {
            Set<String> choices = choices();
            // Three distinct labels, one of them the asked word, all taken from the story's four
            // words.
            assertEquals(3, choices.size());
            assertTrue(choices.contains(heard()));
            assertTrue(words.containsAll(choices));
            // Each word answered right at the first try, so the round ends at 40/40.
            choice(true).performClick();
            quiz.findViewById(R.id.button_next).performClick();
        }
        assertEquals("40/40", quizLog().get("status"));
    }
}
