/*
 * Runs a spelling quiz for one story: each word's picture is shown, the player types the word into
 * one box per letter, and a rocket climbs with each right answer. onCreate loads the sound effects
 * and binds the views, then each onStart reads the word list from the story's Games folder and
 * starts a round through restartGame, which shuffles the words and calls nextWord. nextWord lays
 * out fresh letter boxes for the current word, and checkAnswer scores them against the word and
 * moves the rocket. After the last word, nextWord hands off to finishRound, which saves the high
 * score, reports the result and shows the end screen. Fields such as wordIndex, score and the
 * letter box lists are shared state that these methods reset and advance in that order.
 */
package activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.FontedEditText;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.RichTextView;
import com.beltato.moooplus.Session;
import com.beltato.moooplus.Story2;
import com.beltato.moooplus.StoryManager;
import com.beltato.moooplus.StoryEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuizActivity extends BaseActivity {
    /**
     * Story whose Games and words folders supply the quiz; its name is also the key of the saved
     * high score.
     */
    private StoryEntry story;

    /**
     * Words in file order, filled by loadWords; restartGame builds each round's shuffled copy from
     * it.
     */
    ArrayList<String> words = new ArrayList<>();
    /**
     * Round order of the words; its size sets the round length, the full score of 10 per word and
     * the height of one rocket step.
     */
    ArrayList<String> shuffledWords;
    /**
     * One box per character of the current word, in order, so a box's index is the index of its
     * letter; crossMarks runs parallel to it, one mark per box.
     */
    ArrayList<EditText> letterBoxes = new ArrayList<>();
    ArrayList<ImageView> crossMarks = new ArrayList<>();

    String language = "";
    /**
     * Invisible zero-width space put into a focused box so that a backspace has something to
     * delete; afterTextChanged uses it to tell a deletion (empty text) from a typed letter (marker
     * plus a character).
     */
    static String blankMarker = "\u200B";


    int buzzerSoundId;
    int dingSoundId;
    int dropSoundId;
    int poofSoundId;
    int rocketSoundId;
    SoundPool soundPool;

    Drawable rocketDrawable;
    /**
     * Stream of the looping engine sound, kept so later calls can stop or pause that loop.
     */
    int rocketStreamId;

    FrameLayout textContainer;
    ImageView contentImage;
    TextView contentText;
    TextView progressLabel;
    TextView scoreLabel;
    TextView resultScoreLabel;
    TextView maxScoreLabel;
    ImageButton submitButton;
    ImageButton nextButton;
    ObjectAnimator starAnimator;
    TextView bonusLabel;

    TextView messageLabel;
    ImageView starImage;
    ImageView rocketImage;
    ImageView waveImage;
    ImageView fumeImage;
    TextView hiscoreLabel;

    /**
     * Children of the life row in layout order; the first one still visible gives the points for a
     * right answer, and wrong answers hide them front to back.
     */
    ArrayList<Button> lifeButtons;

    ArrayList<View> gameViews;
    ArrayList<View> resultViews;

    /**
     * Position in shuffledWords; restartGame sets it to -1 so that the first nextWord moves it to
     * 0.
     */
    int wordIndex;
    int score;
    int hiScore;
    /**
     * Placeholder height until initViews reads the real display height.
     */
    float screenHeight = 1024;
    MediaPlayer wordPlayer;
    MediaPlayer bgmPlayer;

    /**
     * Moves the rocket vertically by deltaY pixels: a negative value is a climb over 3.5 seconds
     * with the flame animation and engine loop, a positive value is a fall that waits 3 seconds
     * and then drops in half a second, and zero runs an animation that moves nothing. When
     * resetRocket is true, the rocket4 image and the wave animation appear once the movement ends.
     */
    private void animateRocket(float deltaY, boolean resetRocket) {
        float duration = 3.5f;
        float delay = 0;
        if (deltaY < 0) {
            try {
                ((AnimationDrawable) rocketImage.getDrawable()).start();
                // Stopping the previous stream first keeps only one engine loop playing; the loop
                // count of -1 repeats it until it is paused.
                soundPool.stop(rocketStreamId);
                rocketStreamId = soundPool.play(rocketSoundId, 1, 1, 1, -1, 1);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (deltaY > 0) {
            // For a fall, the engine falls silent and the flame returns to its first frame while
            // the rocket hangs through the 3 second delay.
            soundPool.pause(rocketStreamId);
            ((AnimationDrawable) rocketImage.getDrawable()).stop();
            ((AnimationDrawable) rocketImage.getDrawable()).selectDrawable(0);
            duration = 0.5f;
            delay = 3.0f;
            // The fume cloud appears at the rocket's current height before the fall begins.
            fumeImage.setTranslationY(rocketImage.getTranslationY());
            fumeImage.setAlpha(1.0f);
            ((AnimationDrawable) fumeImage.getDrawable()).stop();
            ((AnimationDrawable) fumeImage.getDrawable()).selectDrawable(0);
            ((AnimationDrawable) fumeImage.getDrawable()).start();
            soundPool.play(poofSoundId, 1, 1, 1, 0, 1);
            // The drop sound is timed at 2.4 seconds, inside the 3 second wait before the fall
            // starts.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    soundPool.play(dropSoundId, 1, 1, 1, 0, 1);
                }
            }, (int) (2.4f * 1000));
        }
        // The accelerate interpolator makes climbs and falls start slow and speed up.
        rocketImage.animate()
                .translationYBy(deltaY)
                .setDuration((long) (duration * 1000))
                .setStartDelay((long) (delay * 1000))
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Only the final fall of a lost round in finishRound passes true; every
                        // other call passes false.
                        if (resetRocket) {
                            rocketImage.setImageDrawable(getDrawable(R.drawable.quiz_image_rocket4));
                            waveImage.setAlpha(1);
                            ((AnimationDrawable) waveImage.getDrawable()).start();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    /**
     * Ends a round once nextWord runs out of words. With 10 words the full score is 100: a score
     * of 100 earns WOW and the selected star, 50 to 99 GOOD JOB, and below 50 TRY AGAIN with the
     * star disabled.
     */
    private void finishRound() {
        // Save score
        if (score > hiScore) {
            hiScore = score;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            // Stored under the story's name, the same key restartGame reads back.
            editor.putInt(story.name, hiScore);
            editor.apply();
        }

        // Calculate score
        int fullScore = shuffledWords.size() * 10;
        maxScoreLabel.setText(String.valueOf(fullScore));

        // Animate rocket
        float deltaY;
        boolean resetRocket = true;

        // First animation
        deltaY = -(screenHeight/2)/shuffledWords.size();
        float oldPosY = rocketImage.getTranslationY();

        starImage.setSelected(false);
        starImage.setEnabled(true);
        messageLabel.setText("GOOD JOB!");

        if (score == fullScore) {
            starImage.setSelected(true);
            messageLabel.setText("WOW!");
        } else if (score < fullScore/2) {
            starImage.setEnabled(false);
            messageLabel.setText("TRY AGAIN!");
        }

        // Half or more of the full score sends the rocket up a whole screen height, and
        // resetRocket stays false so its image is kept.
        if (score >= fullScore/2) {
            deltaY = -screenHeight;
            resetRocket = false;
        } else {
            // A losing round whose rocket never left the ground first climbs one step and calls
            // nextWord 3 seconds later; with no words left, that reenters finishRound, where the
            // rocket is no longer at 0, so the second pass drops it.
            if (oldPosY == 0) {
                animateRocket(deltaY, false);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextWord();
                    }
                }, 3000);
                return;
            }
            // Negating the current offset brings the rocket back to its starting height, which
            // animateRocket treats as a fall.
            deltaY = -oldPosY;
        }

        // Reported here, once per round: the lifting pass above returns before this.
        reportScore(score, fullScore);

        // Final animation
        animateRocket(deltaY, resetRocket);
        // Disabled so nothing can be submitted while the closing animation plays.
        for (View v : gameViews) {
            v.setEnabled(false);
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // onStop releases the music player when the user leaves during the delay.
                if (bgmPlayer != null) showEndScreen();
            }
        }, 4000);
    }

    /**
     * Binds the layout's views and click handlers and builds the star animator; it runs once from
     * onCreate, and the fields it sets are read by every later method, so it must come before
     * onStart starts a round.
     */
    void initViews() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // The device's full display height sets how far the rocket climbs and falls.
        screenHeight = displayMetrics.heightPixels;
        bonusLabel = new TextView(this);

        // Game views
        contentImage = findViewById(R.id.image_content);
        contentText = findViewById(R.id.text_content);

        submitButton = findViewById(R.id.button_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAnswer();
            }
        });
        nextButton = findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextWord();
            }
        });
        ImageButton tryButton = findViewById(R.id.button_try);
        tryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartGame();
            }
        });

        gameViews = new ArrayList<>();
        gameViews.add(findViewById(R.id.view_view1));
        gameViews.add(findViewById(R.id.view_hud));

        // Result views
        resultViews = new ArrayList<>();
        resultViews.add(findViewById(R.id.view_view2));

        // Text Boxes
        textContainer = findViewById(R.id.view_text);
        // Focusable so that hideKeyboard can move focus off every letter box onto the container.
        textContainer.setFocusable(true);
        textContainer.setFocusableInTouchMode(true);

        progressLabel = findViewById(R.id.label_progress);
        hiscoreLabel = findViewById(R.id.label_hiscore);
        scoreLabel = findViewById(R.id.label_score);
        // The "+N" of a right answer shows next to the score.
        ((ViewGroup) scoreLabel.getParent()).addView(bonusLabel);
        resultScoreLabel = findViewById(R.id.label_score2);
        maxScoreLabel = findViewById(R.id.label_score3);
        messageLabel = findViewById(R.id.label_message);

        // Life buttons
        ViewGroup lifeButtonLayout = findViewById(R.id.view_life);
        lifeButtons = new ArrayList<>();
        // Each child of the life row is cast to Button, so the row must hold only buttons.
        for (int i = 0; i < lifeButtonLayout.getChildCount(); i++) {
            Button b = (Button)lifeButtonLayout.getChildAt(i);
            lifeButtons.add(b);
        }

        // Animated views
        starImage = findViewById(R.id.image_star);
        rocketImage = findViewById(R.id.image_rocket);
        waveImage = findViewById(R.id.image_wave);
        fumeImage = findViewById(R.id.image_fume);
        // 18 key values over 4 seconds give 17 steps of about 235 ms: the star rocks between -10
        // and 10 degrees for the first 8 steps (about 1.9 s) and holds still for the rest. A null
        // interpolator makes the steps linear.
        starAnimator = ObjectAnimator.ofFloat(starImage, View.ROTATION, 0f, -10f, 0f, 10f, 0f, -10f, 0f, 10f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
        starAnimator.setInterpolator(null);
        starAnimator.setDuration(4000);
        // Repeats until restartGame cancels it.
        starAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    /**
     * Shows the same score on the in-game label and on the result screen.
     */
    void setScore(int score) {
        this.score = score;
        scoreLabel.setText(String.valueOf(score));
        resultScoreLabel.setText(String.valueOf(score));
    }

    /**
     * Finds the catalogue story whose title equals this story's name, ignoring case, and logs the
     * result as a "quiz" activity with the text score/max, such as "70/100"; when no title
     * matches, nothing is sent.
     */
    void reportScore(int score, int maxScore) {
        Story2 story = null;
        for (Story2 s : StoryManager.getInstance().stories) {
            if (s.title.equalsIgnoreCase(this.story.name)) {
                story = s;
                break;
            }
        }

        if (story != null) {
            Network.logActivity("quiz", story.id, score + "/" + maxScore, Session.buildAuthHeaders());
        }
    }

    /**
     * Decodes the image for a word from the story's Games folder, trying the .jpg file first and
     * then the .png; returns null when neither decodes.
     */
    Bitmap loadBitmap(String fileName) {
        String path = AppUtils.getStoragePath(story.storyDir + "/" + story.storyId + "/Games");
        Bitmap bitmap;

        bitmap = BitmapFactory.decodeFile(path + "/" + fileName + ".jpg");
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(path + "/" + fileName + ".png");
        }

        return bitmap;
    }

    /**
     * Reads the word list, trying the ZH file (UTF-16) and then the EN file (UTF-8), skipping one
     * that does not exist. Each file read replaces words and sets language, and the search stops
     * at the first list whose first word has an image; otherwise the last file read is kept.
     */
    void loadWords() {
        String path = story.storyDir + "/" + story.storyId + "/Games";
        String gamesDir = AppUtils.getStoragePath(path);

        String[] languages = new String[] { "ZH", "EN" };
        for (String l : languages) {
            String charset = "UTF-8";
            if (l.equalsIgnoreCase("ZH")) {
                charset = "UTF-16";
            }

            path = gamesDir + "/" + l + ".txt";
            if (!new File(path).exists()) {
                continue;
            }
            try {
                language = l;
                words = new ArrayList<>();

                FileInputStream fis = new FileInputStream(path);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis, charset));
                String line;

                while ((line = reader.readLine()) != null) {
                    Log.d("ASS", "While 1");
                    if (line.length() > 0) {
                        // Each line goes through RichTextView.format and only its plain text is
                        // kept; empty lines are skipped.
                        Spannable spannable = RichTextView.format(line, Color.WHITE, 50);

                        if (language.equalsIgnoreCase("ZH")) {
                            // Remove markup in parentheses
                            words.add(spannable.toString().replaceAll("\\((.*?)\\)", ""));
                        } else {
                            words.add(spannable.toString());
                        }
                    }
                    Log.d("SPELL", "~" + line + "~");
                }
                reader.close();
            } catch (Exception e) {
                // A read error is only logged, so the words read before it stay in the list.
                Log.d("SPELL", "Exception = " + e.toString());
            }

            if (words.size() > 0 && loadBitmap(words.get(0)) != null) {
                break;
            }
        }
    }

    /**
     * Resets everything for a new round: shows the game, hides the results, stops the star, pauses
     * the music, reshuffles, puts the rocket back on the ground with its original drawable,
     * reloads the high score and zeroes the score before showing the first word. It runs from
     * onStart and from the try button.
     */
    void restartGame() {
        wordIndex = -1;
        for (View v : gameViews) {
            v.setVisibility(View.VISIBLE);
        }
        for (View v : resultViews) {
            v.setVisibility(View.GONE);
        }
        starAnimator.cancel();

        if (bgmPlayer.isPlaying()) {
            bgmPlayer.pause();
        }

        // Shuffle words
        shuffledWords = new ArrayList<>();
        // Inserting each word at a random position from 0 to the current size gives a random
        // order; for example, the third word lands at index 0, 1 or 2 with equal chance.
        for (int i = 0; i < words.size(); i++) {
            int index = (int)(Math.random() * (shuffledWords.size() + 1));
            shuffledWords.add(index, words.get(i));
        }

        try {
            // The original drawable replaces the rocket4 image that a lost round leaves behind.
            rocketImage.setImageDrawable(rocketDrawable);
            rocketImage.setTranslationY(0);
            ((AnimationDrawable) rocketImage.getDrawable()).stop();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Fume and wave stay hidden until the next fall.
        fumeImage.setAlpha(0);
        waveImage.setAlpha(0);
        ((AnimationDrawable) waveImage.getDrawable()).stop();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A story with no saved score starts from 0.
        hiScore = prefs .getInt(story.name, 0);
        hiscoreLabel.setText(String.valueOf(hiScore));

        setScore(0);
        nextWord();
    }

    /**
     * Advances to the next word, or ends the round through finishRound once the last word has been
     * used. The letter boxes are built in a posted runnable so the container has been measured
     * first, and the container stays invisible until then so the old boxes are not seen.
     */
    void nextWord() {
        nextButton.setVisibility(View.INVISIBLE);
        // wordIndex + 1 is the index about to be shown; with 5 words, index 4 is the last, so a
        // call made at 4 finishes the round.
        if (wordIndex + 1 >= shuffledWords.size()) {
            finishRound();
            return;
        }

        wordIndex++;
        bonusLabel.setAlpha(0);
        progressLabel.setText(String.format(Locale.getDefault(), "%d/%d", wordIndex + 1, shuffledWords.size()));
        textContainer.setVisibility(View.INVISIBLE);
        textContainer.post(new Runnable() {
            @Override
            public void run() {
                layoutLetterBoxes();
                textContainer.setVisibility(View.VISIBLE);
            }
        });

        contentImage.setImageBitmap(loadBitmap(shuffledWords.get(wordIndex)));
        // The word is set as the answer text but stays hidden until a right answer or the loss of
        // the last life.
        contentText.setText(shuffledWords.get(wordIndex));
        playWordAudio();

        submitButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        contentText.setVisibility(View.INVISIBLE);

        for (Button b : lifeButtons) {
            b.setVisibility(View.VISIBLE);
        }

        // Silences the engine loop left over from the previous climb.
        soundPool.pause(rocketStreamId);
    }


    /**
     * Switches from the game to the result screen: the game views fade out over one second and are
     * then set back to full alpha and gone, so restartGame only needs to make them visible again;
     * the result views fade in, the music starts and the star begins rocking.
     */
    void showEndScreen() {
        soundPool.pause(rocketStreamId);
        bgmPlayer.start();

        for (final View v : gameViews) {
            v.setEnabled(false);
            v.animate()
                .alpha(0)
                .setDuration(1000)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        v.setAlpha(1);
                        v.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
        }
        for (View v : resultViews) {
            v.setVisibility(View.VISIBLE);
            v.setAlpha(0);
            v.animate()
                .alpha(1)
                .setDuration(1000);
        }
        starAnimator.start();
    }

    /**
     * Rebuilds one box and one cross mark for each character of the current word inside
     * textContainer, removing the previous word's views first. Sizes come from the container
     * height: with a height of 160, boxes are 75 by 90 with a margin of 18, so "cat" needs 279
     * pixels and in a 1000-wide container starts at 360.
     */
    void layoutLetterBoxes() {
        for (EditText e : letterBoxes) {
            ((ViewGroup)e.getParent()).removeView(e);
        }
        for (ImageView i : crossMarks) {
            ((ViewGroup)i.getParent()).removeView(i);
        }

        letterBoxes.clear();
        crossMarks.clear();
        String text = shuffledWords.get(wordIndex);

        int parentW = textContainer.getMeasuredWidth();
        int parentH = textContainer.getMeasuredHeight();
        int boxW = parentH * 75/160;
        int boxH = parentH * 90/160;
        int margin = boxW/4;
        int fontSize = 33;

        int totalW = (boxW + margin) * text.length();
        int startX = (parentW - totalW)/2;
        // When the word is wider than the container, the boxes shrink to fill four fifths of its
        // width and the font scales by the width over the needed width; for example, 1000 over
        // 2000 halves 33 to 16.
        if (startX < 0) {
            boxW = parentW*4/5/text.length();
            boxH = boxW * 90/75;
            margin = boxW/4;
            fontSize = parentW * 33 / totalW;
            startX = 0;
        }

        for (int i = 0; i < text.length(); i++) {
            final EditText box = new FontedEditText(this);
            try {
                // Sets TextView's private cursor resource field to 0 through reflection; any
                // failure is ignored.
                final Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
                field.setAccessible(true);
                field.set(box, 0);
            }
            catch (Exception ignored) {

            }
            box.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            box.setBackgroundResource(R.drawable.quiz_image_box_white);
            box.setGravity(Gravity.CENTER);
            box.setTextSize(fontSize);
            box.setTextColor(Color.BLACK);
            box.setPadding(0, 0, 0, 0);
            box.setImeOptions(box.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
            box.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // Taking focus replaces the box's text with the blank marker and puts the
                    // cursor after it, so an earlier letter is cleared when the player types.
                    if (b) {
                        view.setBackgroundResource(R.drawable.quiz_image_box_yellow);
                        final EditText editText = (EditText)view;
                        editText.setText(blankMarker);
                        editText.setSelection(blankMarker.length());
                    } else {
                        view.setBackgroundResource(R.drawable.quiz_image_box_white);
                    }
                }
            });
            box.addTextChangedListener(new TextWatcher() {

                // Set while the watcher rewrites the text itself, so that the rewrite does not run
                // the focus logic again.
                boolean ignoreChanges = false;

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (ignoreChanges) {
                        return;
                    }
                    int index = letterBoxes.indexOf(box);

                    // Three cases: empty text means the marker was deleted, the marker alone (set
                    // on focus) changes nothing, and anything else is a typed letter.
                    if (editable.toString().equalsIgnoreCase("")) {
                        // Delete: move focus to the previous editable box
                        for (int n = index - 1; ; n--) {
                            Log.d("ASS", "While 2");
                            if (n < 0) {
                                hideKeyboard();
                                break;
                            }
                            // A null background marks a fixed box for a space or punctuation,
                            // which the focus moves skip.
                            if (letterBoxes.get(n).getBackground() != null) {
                                letterBoxes.get(n).requestFocus();
                                break;
                            }
                        }
                        ignoreChanges = false;
                        return;
                    } else if (!editable.toString().equalsIgnoreCase(blankMarker)) {
                        // A typed letter arrives after the marker, so removing the marker leaves
                        // just the letter.
                        String newValue = editable.toString().replace(blankMarker, "");

                        ignoreChanges = true;
                        editable.replace(0, editable.length(), newValue);
                        ignoreChanges = false;

                        // Move focus to the next empty editable box
                        for (int n = index + 1; ; n++) {
                            Log.d("ASS", "While 3");
                            if (n >= letterBoxes.size()) {
                                Log.d("TEXT", "Clear focus");

                                hideKeyboard();
                                break;
                            }
                            // Editable boxes the player already filled are skipped, so focus goes
                            // to the next gap; once past the last box, the keyboard is hidden
                            // instead.
                            if (letterBoxes.get(n).getBackground() != null) {
                                String nextText = letterBoxes.get(n).getText().toString();
                                Log.d("QUIZ", "Check " + nextText.replace(blankMarker, "~"));
                                if (nextText.equals("") || nextText.equals(blankMarker)) {
                                    letterBoxes.get(n).requestFocus();
                                    break;
                                }
                            }
                        }

                        return;
                    }
                }
            });
            // A new view has no layout params until it is added, so the box must be in the
            // container before its params are read and changed.
            textContainer.addView(box);
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) box.getLayoutParams();
            layout.width = boxW;
            layout.height = boxH;
            layout.leftMargin = startX + (boxW + margin) * i;
            layout.topMargin = (parentH - boxH)/2;
            letterBoxes.add(box);

            // The cross mark is a square centred over its box, 5 pixels above it, no larger than
            // the box width or the gap above; with a height of 160, the gap is 35 and the mark is
            // 30.
            int imageHeight = Math.min(boxW, layout.topMargin - 5);
            int imageMargin = (boxW - imageHeight)/2;
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.quiz_image_x);
            imageView.setVisibility(View.INVISIBLE);
            textContainer.addView(imageView);
            FrameLayout.LayoutParams imageLayout = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            imageLayout.width = imageHeight;
            imageLayout.height = imageHeight;
            imageLayout.leftMargin = layout.leftMargin + imageMargin;
            imageLayout.topMargin = layout.topMargin - 5 - imageLayout.height;
            crossMarks.add(imageView);

            String letter = text.substring(i, i + 1);
            boolean disableTextEdit = false;

            Pattern pattern = Pattern.compile("\\w");
            Matcher matcher = pattern.matcher(letter);
            // Non-word characters, such as spaces or hyphens, are shown as given and cannot be
            // edited; their cross mark stays transparent.
            if (!matcher.matches()) {
                disableTextEdit = true;
            }

            if (disableTextEdit) {
                box.setBackground(null);
                box.setText(letter);
                box.setEnabled(false);
                imageView.setAlpha(0);
            }
        }
    }

    /**
     * Compares each box with the letter at the same position, ignoring case, marks wrong ones red
     * with a visible cross, and locks all boxes. A full match adds the points of the first visible
     * life and lifts the rocket one step; a miss costs one life, and the answer is revealed only
     * once the last life is gone, otherwise the editable boxes are unlocked for another try.
     */
    void checkAnswer() {
        int i = 0;
        String userAnswer = "";
        String solution = shuffledWords.get(wordIndex);
        hideKeyboard();

        for (EditText e : letterBoxes) {
            String letter = solution.substring(i, i + 1);
            int color = Color.BLACK;
            if (e.getText().toString().equalsIgnoreCase(letter)) {
                crossMarks.get(i).setVisibility(View.INVISIBLE);
            } else {
                crossMarks.get(i).setVisibility(View.VISIBLE);
                color = Color.RED;
            }
            e.setTextColor(color);
            userAnswer += e.getText().toString();
            e.setEnabled(false);
            i++;
        }

        float deltaY = 0;
        if (userAnswer.equalsIgnoreCase(solution)) {
            soundPool.play(dingSoundId, 1, 1, 1, 0, 1);

            // Update score
            int points = 0;
            for (Button b : lifeButtons) {
                if (b.getVisibility() == View.VISIBLE) {
                    // Each life button's tag holds its point value; since lives are hidden front
                    // to back, each miss moves the award to the next button's value.
                    points = Integer.parseInt(b.getTag().toString());
                    bonusLabel.setAlpha(1);
                    bonusLabel.setText("+" + points);
                    break;
                }
            }
            score += points;
            setScore(score);

            submitButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            contentText.setVisibility(View.VISIBLE);

            // Example: a 2000 pixel screen and 10 words give a 100 pixel climb, so ten right
            // answers lift the rocket half the screen.
            deltaY = -(screenHeight/2)/ shuffledWords.size();
        } else {
            soundPool.play(buzzerSoundId, 1, 1, 1, 0, 1);

            for (Button b : lifeButtons) {
                if (b.getVisibility() == View.VISIBLE) {
                    b.setVisibility(View.INVISIBLE);
                    break;
                }
            }
            // The last button in the row is the last to be hidden, so once it is invisible no
            // tries remain.
            if (lifeButtons.get(lifeButtons.size() - 1).getVisibility() != View.VISIBLE) {
                submitButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                contentText.setVisibility(View.VISIBLE);
            } else {
                for (EditText e : letterBoxes) {
                    if (e.getBackground() != null) {
                        e.setEnabled(true);
                    }
                }
            }
        }
        // A miss leaves deltaY at 0, which moves the rocket by nothing.
        animateRocket(deltaY, false);
    }

    /**
     * Plays the current word's mp3 from the story's words folder, trying the exact word first and
     * then its lowercase form. Any earlier player is released first; if loading fails, wordPlayer
     * is left null so playAudio does nothing.
     */
    void playWordAudio() {
        String filePath = story.getWordsDir() + "/" + shuffledWords.get(wordIndex) + ".mp3";
        if (!AppUtils.storageFileExists(filePath)) {
            filePath = story.getWordsDir() + "/" + shuffledWords.get(wordIndex).toLowerCase() + ".mp3";
        }
        if (AppUtils.storageFileExists(filePath)) {
            Log.d("SPELL", "Load audio from " + filePath);
            try {
                if (wordPlayer != null) {
                    wordPlayer.stop();
                    wordPlayer.release();
                }
                wordPlayer = new MediaPlayer();
                wordPlayer.setDataSource(AppUtils.getStoragePath(filePath));
                wordPlayer.prepare();
                wordPlayer.start();
            } catch (Exception e) {
                wordPlayer = null;
            }
        }
    }

    /**
     * Moves focus to the container so no letter box keeps it, then closes the soft keyboard.
     */
    void hideKeyboard() {
        textContainer.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textContainer.getWindowToken(), 0);
    }

    /**
     * Sets up what lives as long as the activity: the story, the sound effect pool and the view
     * bindings; word loading and the round wait for onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);

        String storyName = getIntent().getStringExtra("story");
        loadStory(storyName);

        story = StoryManager.getInstance().findStoryByName(storyName);

        // Up to 10 effects can play at once on the music stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

        buzzerSoundId = soundPool.load(this, R.raw.quiz_buzzer, 1);
        dingSoundId = soundPool.load(this, R.raw.quiz_ding, 1);
        dropSoundId = soundPool.load(this, R.raw.quiz_drop, 1);
        poofSoundId = soundPool.load(this, R.raw.quiz_poof, 1);
        rocketSoundId = soundPool.load(this, R.raw.quiz_rocket, 1);

        rocketDrawable = getDrawable(R.drawable.quiz_image_rocket);

        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Released here rather than in onStop, so the effects stay loaded across a stop and a
        // start.
        soundPool.release();
        soundPool = null;
    }

    /**
     * Each start reloads the words, recreates the background music player that onStop released,
     * and begins a new round, so returning to the activity restarts the quiz.
     */
    @Override
    public void onStart() {
        super.onStart();

        loadWords();
        if (bgmPlayer == null) {
            bgmPlayer = MediaPlayer.create(this, R.raw.quiz_bgm);
            bgmPlayer.setLooping(true);
            bgmPlayer.setVolume(0.5f, 0.5f);
        }

        restartGame();
    }

    /**
     * Releases both media players; the delayed end screen in finishRound checks for the resulting
     * null bgmPlayer.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (bgmPlayer != null) {
            bgmPlayer.release();
            bgmPlayer = null;
        }
        if (wordPlayer != null) {
            wordPlayer.release();
            wordPlayer = null;
        }
    }

    /**
     * Replays the current word's clip, and does nothing when no clip is loaded.
     */
    public void playAudio(View view) {
        if (wordPlayer != null) {
            wordPlayer.start();
        }
    }


}
