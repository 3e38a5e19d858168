/*
 * Exercises the typed spelling quiz. open() cuts Hot Day's word list to two words and starts the
 * quiz, answer() fills the letter boxes one character each and presses Submit, and livesLeft()
 * counts the life icons still shown. The tests cover scoring a right answer and a wrong-then-right
 * answer, losing all three lives, a stored score higher than the round's, a round with no right
 * answer posting exactly once, and a story with no word list at all. Scores reach the stub server
 * and are read back from its activity log through quizLog().
 */
package spell;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import activity.QuizActivity;

import com.beltato.mooo.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stub.StoriesApi;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The spelling quiz. */
public class QuizTest extends StoryScreenTest {
    private QuizActivity quiz;

    /** Hot Day with two words, and the quiz open on the first. */
    private void open() throws Exception {
        Intent intent = openHotDay(R.id.button_spell);
        // Two words make a round of two questions, hence "1/2" and a best total of 20.
        Files.write(storyFile("Games/EN.txt").toPath(), "sun\nhat\n".getBytes("UTF-8"));
        quiz = Robolectric.buildActivity(QuizActivity.class, new Intent().putExtra("story", "Hot Day")).setup().get();
        // Runs the main-looper work already posted, such as playing the first word, before the
        // test reads the screen.
        idleFor(0);
    }

    private String text(int id) {
        return ((TextView) quiz.findViewById(id)).getText().toString();
    }

    /** Types the word into the letter boxes, as the keyboard does, and submits it. */
    private void answer(String word) {
        // The box group mixes letter boxes with other children, such as each box's cross mark, so
        // only EditText children take letters.
        ViewGroup boxes = quiz.findViewById(R.id.view_text);
        int i = 0;
        for (int c = 0; c < boxes.getChildCount(); c++) {
            if (!(boxes.getChildAt(c) instanceof EditText)) continue;
            EditText box = (EditText) boxes.getChildAt(c);
            // Focus comes first, so the text lands as typing into the focused box would.
            box.requestFocus();
            // One character per box: the word must have at least as many letters as there are
            // boxes, or substring throws; "zzz" fills a three-letter word.
            box.setText(word.substring(i, i + 1));
            i++;
        }
        quiz.findViewById(R.id.button_submit).performClick();
    }

    private int livesLeft() {
        ViewGroup lives = quiz.findViewById(R.id.view_life);
        int n = 0;
        // Only VISIBLE icons count as lives left; a lost life shows any other visibility.
        for (int i = 0; i < lives.getChildCount(); i++) if (lives.getChildAt(i).getVisibility() == View.VISIBLE) n++;
        return n;
    }

    @Test
    public void aRoundWithARightAndAWrongAnswerPostsTheScore() throws Exception {
        open();
        assertEquals("1/2", text(R.id.label_progress));
        // The word is read from the hidden answer view so the test can answer it right.
        String word = text(R.id.text_content);
        assertEquals("Words/" + word + ".mp3", lastPlayed());
        answer(word);
        assertEquals("10", text(R.id.label_score));
        // The third child of the score label's parent shows the points the last answer gained.
        assertEquals("+10", ((TextView) ((ViewGroup) quiz.findViewById(R.id.label_score).getParent()).getChildAt(2)).getText().toString());
        quiz.findViewById(R.id.button_next).performClick();
        idleFor(0);
        word = text(R.id.text_content);
        // One wrong middle letter ("son" for "sun", "hit" for "hat"), so the box at child 2 is the
        // wrong one and child 3 is its cross.
        answer(word.equals("sun") ? "son" : "hit");
        EditText second = (EditText) ((ViewGroup) quiz.findViewById(R.id.view_text)).getChildAt(2);
        assertEquals(0xffff0000, second.getCurrentTextColor()); // the wrong letter in red
        assertEquals(View.VISIBLE, ((ViewGroup) quiz.findViewById(R.id.view_text)).getChildAt(3).getVisibility()); // its cross
        // Three lives, minus the one wrong answer.
        assertEquals(2, livesLeft());
        answer(word);
        // 10 for the first word plus 5 for a right answer after a miss.
        assertEquals("15", text(R.id.label_score));
        quiz.findViewById(R.id.button_next).performClick();
        assertEquals("15/20", quizLog().get("status"));
        assertEquals("101", quizLog().get("story_id"));
        assertEquals("GOOD JOB!", text(R.id.label_message)); // the end screen, shown 4 s later
        // 20 is two words at 10 each.
        assertEquals("20", text(R.id.label_score3));
        quiz.findViewById(R.id.button_try).performClick();
        idleFor(0);
        // Try again restarts at the first word and the high-score label now shows the 15 just
        // earned.
        assertEquals("15", text(R.id.label_hiscore));
        assertEquals("1/2", text(R.id.label_progress));
    }

    @Test
    public void theLastLifeLostShowsTheAnswer() throws Exception {
        open();
        // The answer stays hidden until the lives run out.
        assertEquals(View.INVISIBLE, quiz.findViewById(R.id.text_content).getVisibility());
        // Three wrong answers use up all three lives.
        for (int i = 0; i < 3; i++) answer("zzz");
        assertEquals(0, livesLeft());
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.text_content).getVisibility());
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.button_next).getVisibility());
        assertEquals(View.INVISIBLE, quiz.findViewById(R.id.button_submit).getVisibility());
        assertEquals("0", text(R.id.label_score));
    }

    @Test
    public void aLowerRoundKeepsTheHighScore() throws Exception {
        // Stores 20 as Hot Day's high score before the quiz opens, so the quiz starts with it.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putInt("Hot Day", 20).apply();
        open();
        assertEquals("20", text(R.id.label_hiscore));
        // First word lost for 0, then the second right for 10, so the round ends at 10/20.
        for (int i = 0; i < 3; i++) answer("zzz");
        quiz.findViewById(R.id.button_next).performClick();
        idleFor(0);
        answer(text(R.id.text_content));
        quiz.findViewById(R.id.button_next).performClick();
        assertEquals("10/20", quizLog().get("status"));
        // 10 is below 20, so the stored high score is left as it was.
        assertEquals(20, PreferenceManager.getDefaultSharedPreferences(quiz).getInt("Hot Day", 0));
    }

    @Test
    public void aRoundWithNoRightAnswerPostsItsScoreOnce() throws Exception {
        openHotDay(R.id.button_spell);
        Files.write(storyFile("Games/EN.txt").toPath(), "sun\nhat\n".getBytes("UTF-8"));
        ActivityController<QuizActivity> screen = Robolectric.buildActivity(QuizActivity.class, new Intent().putExtra("story", "Hot Day")).setup();
        quiz = screen.get();
        idleFor(0);
        for (int w = 0; w < 2; w++) {
            for (int i = 0; i < 3; i++) answer("zzz");
            quiz.findViewById(R.id.button_next).performClick();
            idleFor(0);
        }
        assertEquals("TRY AGAIN!", text(R.id.label_message));
        // Leaving during the end animation must still post the score; the 3 s idle lets the
        // delayed steps run.
        screen.pause().stop(); // the pupil leaves while the rocket lifts and falls back
        idleFor(3000);
        assertEquals("0/20", quizLog().get("status"));
        // The extra second gives a duplicate post time to arrive before the count.
        Thread.sleep(1000);
        int posted = 0;
        // Iterates over a copy, as the server side may append to the log meanwhile.
        for (Map<String, String> log : new ArrayList<>(StoriesApi.activityLog)) if ("quiz".equals(log.get("action"))) posted++;
        assertEquals(1, posted);
    }

    @Test
    public void aStoryWithoutAWordListEndsTheRoundAtOnceAndCanBeLeft() throws Exception {
        openHotDay(R.id.button_spell);
        // With neither list the quiz has no words, so the round ends at once on "WOW!".
        assertTrue(storyFile("Games/EN.txt").delete());
        assertTrue(storyFile("Games/ZH.txt").delete());
        ActivityController<QuizActivity> screen = Robolectric.buildActivity(QuizActivity.class, new Intent().putExtra("story", "Hot Day")).setup();
        quiz = screen.get();
        assertEquals("WOW!", text(R.id.label_message));
        screen.pause().stop(); // the pupil leaves before the end screen
        idleFor(4000);
    }
}
