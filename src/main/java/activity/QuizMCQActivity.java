/*
 * Runs a picture multiple-choice word quiz for one story. Each question shows a word's image and
 * plays its audio, and the player picks the matching word from three buttons. Words come from a
 * per-language list in the story's Games folder and are reshuffled each round; wrong options come
 * from mcq.txt or, failing that, from the other words. onStart loads the data and calls resetGame,
 * which leads into showNextQuestion; answer clicks go through checkAnswer, which scores, spends
 * lives and moves the rocket through animateRocket. Passing the last question calls finishRound,
 * which saves the high score, logs the result and later calls showEndScreen, while questionIndex,
 * score and the visibility of the life and next views act as the round's shared flags.
 */
package activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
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
import android.text.Spannable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.RichTextView;
import com.beltato.moooplus.Session;
import com.beltato.moooplus.StoryManager;
import com.beltato.moooplus.Story2;
import com.beltato.moooplus.StoryEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class QuizMCQActivity extends BaseActivity {
    /**
     * Looked up by the intent's story name; its name keys the saved high score and its folders
     * hold the word lists, images and audio.
     */
    private StoryEntry story;
    /**
     * words holds the loaded list in file order; questions is the shuffled copy used for one round
     * and indexed by questionIndex.
     */
    ArrayList<String> words = new ArrayList<>(), questions;
    /**
     * Maps a word to its preferred wrong options, parsed from mcq.txt by loadMcqMap.
     */
    HashMap<String, String[]> mcqMap;
    /**
     * resetGame and showEndScreen swap the visibility of these play views and the end views below.
     */
    ArrayList<View> gameViews;
    ArrayList<View> endViews;

    /**
     * hiScore is read for the story at each reset and written back in finishRound when the round
     * beats it.
     */
    int score, hiScore;
    /**
     * Reset to -1 so that the first showNextQuestion moves it to 0.
     */
    int questionIndex;
    /**
     * Set by loadWords to the code of the file it read; countUnits and the bracket stripping in
     * loadWords depend on it.
     */
    String language = "";

    ArrayList<Button> answerButtons = new ArrayList<>();
    ArrayList<ImageView> checkImages = new ArrayList<>();
    /**
     * Children of view_life in layout order: the first visible one gives the points for a correct
     * answer, and each wrong answer hides the first visible one.
     */
    ArrayList<Button> lifeButtons;

    TextView scoreLabel, resultScoreLabel, maxScoreLabel, hiScoreLabel;
    TextView progressLabel, messageLabel, tempLabel;
    /**
     * Its visibility doubles as a lock: while it is visible, answer clicks are ignored and the
     * question counts as finished.
     */
    View nextView;
    ImageView contentImage;

    ImageView starImage, fumeImage;
    ImageView rocketImage, waveImage;
    ObjectAnimator rotateAnimator;

    SoundPool soundPool;
    MediaPlayer bgmPlayer, voicePlayer;
    int buzzerSoundId, dingSoundId, dropSoundId, poofSoundId, rocketSoundId;
    /**
     * Stream of the looping engine sound, kept so later calls can pause or stop that loop.
     */
    int rocketStreamId;

    /**
     * Kept so resetGame can restore the rocket after a round that ended with the landed drawable
     * swapped in.
     */
    Drawable rocketDrawable;
    /**
     * Replaced by the real display height in initViews; each rocket move is a fraction of it.
     */
    float screenHeight = 1024;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_quiz_mcq);
        String storyName = getIntent().getStringExtra("story");
        loadStory(storyName);
        // The methods below dereference story without a null check, so this lookup has to find the
        // story.
        story = StoryManager.getInstance().findStoryByName(storyName);

        // Allows up to ten overlapping effects on the music stream; the sound ids loaded here are
        // shared by every later play call.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        buzzerSoundId = soundPool.load(this, R.raw.quiz_buzzer, 1);
        dingSoundId = soundPool.load(this, R.raw.quiz_ding, 1);
        dropSoundId = soundPool.load(this, R.raw.quiz_drop, 1);
        poofSoundId = soundPool.load(this, R.raw.quiz_poof, 1);
        rocketSoundId = soundPool.load(this, R.raw.quiz_rocket, 1);

        rocketDrawable = getDrawable(R.drawable.quiz_image_rocket);

        initViews();
    }
    
    public void onDestroy() {
        super.onDestroy();
        // Released here, not in onStop, so the pool stays usable across stop and restart.
        soundPool.release();
        soundPool = null;
    }

    public void playAudio(View v) {
        // Replays the current word's audio; voicePlayer is null when no audio file was found,
        // loading failed or the activity was stopped.
        if (voicePlayer != null)
            voicePlayer.start();
    }

    public void onStart() {
        super.onStart();

        // Words and options are reloaded on every start, and each start begins a fresh round
        // through resetGame.
        loadWords();
        loadMcqMap();

        // onStop releases and nulls the player, so it is rebuilt here before resetGame, which
        // calls isPlaying on it.
        if (bgmPlayer == null) {
            bgmPlayer = MediaPlayer.create(this, R.raw.quiz_bgm);
            bgmPlayer.setLooping(true);
            bgmPlayer.setVolume(0.5f, 0.5f);
        }

        resetGame();
    }

    public void onStop() {
        super.onStop();
        if (bgmPlayer != null) {
            bgmPlayer.release();
            bgmPlayer = null;
        }
        if (voicePlayer != null) {
            voicePlayer.release();
            voicePlayer = null;
        }
    }

    void initViews() {
        // Takes the full display height from system resources, not the height of this window.
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

        tempLabel = new TextView(this);
        contentImage = findViewById(R.id.image_content);

        findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextQuestion();
            }
        });
        nextView = findViewById(R.id.view_next);

        findViewById(R.id.button_try).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetGame();
            }
        });

        gameViews = new ArrayList<>();
        gameViews.add(findViewById(R.id.view_view1));
        gameViews.add(findViewById(R.id.view_hud));

        endViews = new ArrayList<>();
        endViews.add(findViewById(R.id.view_view2));

        progressLabel = findViewById(R.id.label_progress);
        hiScoreLabel = findViewById(R.id.label_hiscore);
        scoreLabel = findViewById(R.id.label_score);
        resultScoreLabel = findViewById(R.id.label_score2);
        maxScoreLabel = findViewById(R.id.label_score3);

        lifeButtons = new ArrayList<>();
        ViewGroup vg = findViewById(R.id.view_life);
        for (int i = 0; i < vg.getChildCount(); i++) {
            lifeButtons.add((Button) vg.getChildAt(i));
        }

        answerButtons = new ArrayList<>();
        answerButtons.add((Button) findViewById(R.id.button_answer1));
        answerButtons.add((Button) findViewById(R.id.button_answer2));
        answerButtons.add((Button) findViewById(R.id.button_answer3));
        for (Button button: answerButtons) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Once the next view shows, the question is over and clicks do nothing;
                    // disabling the clicked button stops one wrong answer from costing a second
                    // life.
                    if (nextView.getVisibility() != View.VISIBLE) {
                        v.setEnabled(false);
                        // Maps the clicked view back to 0, 1 or 2, the same order as checkImages.
                        int index = answerButtons.indexOf(v);
                        checkAnswer(index);
                    }
                }
            });
        }

        checkImages = new ArrayList<>();
        checkImages.add((ImageView) findViewById(R.id.image_check1));
        checkImages.add((ImageView) findViewById(R.id.image_check2));
        checkImages.add((ImageView) findViewById(R.id.image_check3));

        starImage = findViewById(R.id.image_star);
        rocketImage = findViewById(R.id.image_rocket);
        waveImage = findViewById(R.id.image_wave);
        fumeImage = findViewById(R.id.image_fume);

        messageLabel = findViewById(R.id.label_message);
        
        // The values 0, -10, 0, 10 repeat twice and are followed by eight zeros. With linear
        // timing over 4000 ms, the star wobbles for about 2.1 s and then holds still for about 1.9
        // s on each repeat.
        rotateAnimator = ObjectAnimator.ofFloat(starImage, View.ROTATION, 0, -10, 0, 10, 0, -10, 0, 10, 0, 0,0,0,0,0,0,0);
        rotateAnimator.setInterpolator(null);
        rotateAnimator.setDuration(4000);
        rotateAnimator.setRepeatCount(Animation.INFINITE);
    }

    void resetGame() {
        questionIndex = -1;
        for (View v: gameViews) {
            v.setVisibility(View.VISIBLE);
        }
        for (View v: endViews) {
            v.setVisibility(View.GONE);
        }
        // Stops the star wobble and the music that showEndScreen started in the previous round.
        rotateAnimator.cancel();
        if (bgmPlayer.isPlaying()) {
            bgmPlayer.pause();
        }
        // Shuffle the words into the question order
        questions = new ArrayList<>();
        for (int i = 0; i < words.size(); i++) {
            // Each word is inserted at a random slot among the size+1 positions, which yields a
            // random order; for example, the third word goes at index 0, 1 or 2.
            int r = (int)(Math.random() * (questions.size() + 1));
            questions.add(r, words.get(i));
        }
        try {
            // The try lets the rest of the reset run if the rocket's drawable cannot be cast to an
            // animation.
            rocketImage.setImageDrawable(rocketDrawable);
            rocketImage.setTranslationY(0);
            ((AnimationDrawable)rocketImage.getDrawable()).stop();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Hides the fume and wave effects left over from the previous round's ending.
        fumeImage.setAlpha(0);
        waveImage.setAlpha(0);
        ((AnimationDrawable)waveImage.getDrawable()).stop();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The high score is stored in default shared preferences under the story's name,
        // defaulting to 0.
        hiScore = preferences.getInt(story.name, 0);
        hiScoreLabel.setText(String.valueOf(hiScore));
        setScore(0);
        showNextQuestion();
    }

    void showNextQuestion() {
        nextView.setVisibility(View.INVISIBLE);
        // After the last question, or at once with an empty word list, the round ends instead of
        // advancing.
        if (questionIndex + 1 >= (questions.size())) {
            finishRound();
            return;
        }
        questionIndex++;
        // Shows the 1-based position, e.g. "3/8" for index 2 of eight questions.
        progressLabel.setText(String.format(Locale.getDefault(), "%d/%d", questionIndex + 1, questions.size()));
        contentImage.setImageBitmap(loadImage(questions.get(questionIndex)));
        ArrayList<String> ansArray = new ArrayList<>();
        ansArray.add(questions.get(questionIndex));
        // Passing ansArray as the excluded list keeps the correct word and the first wrong option
        // from being picked again.
        ansArray.add(pickWrongAnswer(ansArray.get(0), ansArray));
        ansArray.add(pickWrongAnswer(ansArray.get(0), ansArray));
        // ansArray entry i goes to button (randIndex + i) mod 3, so the correct word lands on a
        // random button; with randIndex 2 it is on the third button and the wrong options are on
        // the first and second.
        int randIndex = (int) (Math.random() * answerButtons.size());
        for (int i = 0; i < 3; i++) {
            Button button = answerButtons.get((randIndex + i) % answerButtons.size());
            button.setText(ansArray.get(i));
            button.setEnabled(true);
            checkImages.get(i).setVisibility(View.INVISIBLE);
        }
        playWordAudio();
        nextView.setVisibility(View.INVISIBLE);
        // Every question starts with all lives restored, so the bonus comes from the first life
        // button's tag again.
        for (Button b: lifeButtons) {
            b.setVisibility(View.VISIBLE);
        }
        // Silences the engine loop started by the previous correct answer.
        soundPool.pause(rocketStreamId);
    }

    boolean checkAnswer(int index) {
        float y = 0;
        Button button = answerButtons.get(index);
        String answer = button.getText().toString();
        String correctAns = questions.get(questionIndex);
        ImageView checkImage = checkImages.get(index);
        checkImage.setVisibility(View.VISIBLE);
        boolean ret = false;
        // Matching ignores case.
        if (answer.equalsIgnoreCase(correctAns)) {
            checkImage.setImageResource(R.drawable.quiz_image_thumb);
            soundPool.play(dingSoundId, 1, 1, 1, 0, 1);
            int pointBonus = 0;
            // The bonus is the integer tag of the first life button still visible, so each earlier
            // miss moves the bonus down the row; the tag has to parse as an integer.
            for (Button b: lifeButtons) {
                if (b.getVisibility() == View.VISIBLE) {
                    pointBonus = Integer.parseInt(b.getTag().toString());
                    break;
                }
            }
            setScore(score + pointBonus);
            nextView.setVisibility(View.VISIBLE);

            // Each correct answer lifts the rocket by half the screen divided by the question
            // count; with a 1920 px screen and 8 questions y is -120, so a perfect round raises it
            // 960 px.
            y = -(screenHeight / 2.0f) / questions.size();
            ret = true;
        }
        else {
            checkImage.setImageResource(R.drawable.quiz_image_scratch);
            soundPool.play(buzzerSoundId, 1, 1, 1, 0, 1);
            for (Button b: lifeButtons) {
                if (b.getVisibility() == View.VISIBLE) {
                    b.setVisibility(View.INVISIBLE);
                    break;
                }
            }
            // The question closes only when the last life button is hidden, so the number of life
            // buttons sets how many misses are allowed.
            if (lifeButtons.get(lifeButtons.size() - 1).getVisibility() != View.VISIBLE)
                nextView.setVisibility(View.VISIBLE);
        }

        // Wrong answers pass y = 0, which runs a zero-distance move and leaves the rocket where it
        // is.
        animateRocket(y, false);
        return ret;
    }

    /**
     * A negative y is a lift, with flame animation and a looping engine sound; a positive y is the
     * fall, where after a 3 s pause the rocket drops in 0.5 s while the fume and poof play, and
     * the drop sound comes at 2.4 s. With endWave set, the landed rocket and wave appear once the
     * move ends.
     */
    void animateRocket(float y, final boolean endWave) {
        float startDelay = 0;
        float duration = 3.5f;
        if (y < 0) {
            try {
                ((AnimationDrawable) rocketImage.getDrawable()).start();
                soundPool.stop(rocketStreamId);
                // Stopping the old stream first keeps only one engine loop; a loop count of -1
                // repeats until paused or stopped.
                rocketStreamId = soundPool.play(rocketSoundId, 1, 1, 1, -1, 1);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (y > 0) {
            duration = 0.5f;
            startDelay = 3.0f;
            soundPool.pause(rocketStreamId);
            ((AnimationDrawable) rocketImage.getDrawable()).stop();
            ((AnimationDrawable) rocketImage.getDrawable()).selectDrawable(0);
            // The fume starts at the rocket's current height.
            fumeImage.setTranslationY(rocketImage.getTranslationY());
            fumeImage.setAlpha(1);
            ((AnimationDrawable) fumeImage.getDrawable()).stop();
            ((AnimationDrawable) fumeImage.getDrawable()).selectDrawable(0);
            ((AnimationDrawable) fumeImage.getDrawable()).start();
            soundPool.play(poofSoundId, 1,1,1,0,1);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    soundPool.play(dropSoundId, 1,1,1,0,1);
                }
            }, 2400);
        }
        // translationYBy is relative, so the lifts add up and the fall can pass the negated total;
        // each call sets every timing value again and replaces the listener of the view's shared
        // animator.
        rocketImage.animate().translationYBy(y).setDuration((long)(duration * 1000))
                .setStartDelay((long)(startDelay * 1000)).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (endWave) {
                    rocketImage.setImageDrawable(getDrawable(R.drawable.quiz_image_rocket4));
                    waveImage.setAlpha(1);
                    ((AnimationDrawable)waveImage.getDrawable()).start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    void finishRound() {
        // Counts ten points per question; with 8 questions the maximum is 80 and half of it is 40.
        int maxScore = questions.size() * 10;
        if (score > hiScore) {
            hiScore = score;
            // Update Hi-Score
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(story.name, hiScore);
            editor.apply();
        }
        maxScoreLabel.setText(String.valueOf(maxScore));
        // y0 equals the lift of one correct answer.
        float y0 = -(screenHeight / 2.0f) / questions.size();
        float y1 = rocketImage.getTranslationY();
        boolean endWave = true;
        starImage.setSelected(false);
        starImage.setEnabled(true);
        messageLabel.setText("GOOD JOB!");
        // Full marks select the star; below half, using integer division, so 39 of 80 is below and
        // 40 is not, disables it; any other score leaves it enabled and unselected.
        if (score == maxScore) {
            starImage.setSelected(true);
            messageLabel.setText("WOW!");
        }
        else if (score < maxScore / 2) {
            starImage.setEnabled(false);
            messageLabel.setText("TRY AGAIN!");
        }
        // At half or more the rocket flies a full screen height higher and no wave is shown.
        if (score >= maxScore / 2) {
            y1 = -screenHeight;
            endWave = false;
        }
        else if (y1 == 0) {
            // The rocket is still on the ground: lift it first, then finish again so it can fall
            animateRocket(y0, false);
            // After the 3 s lift, showNextQuestion finds questionIndex still on the last question
            // and calls finishRound again, now with a nonzero height.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNextQuestion();
                }
            }, 3000);
            return;
        }
        else {
            // Negating the current height makes the fall bring the rocket back to the ground
            // exactly.
            y1 = -y1;
        }
        // Logged here, once per round: the lifting pass above returns before this.
        logResult(score, maxScore);
        animateRocket(y1, endWave);
        // Disabling the play views keeps them from reacting while the ending animates.
        for (View v: gameViews) {
            v.setEnabled(false);
        }
        // The 4 s wait covers the 3.5 s flight up, or the 3 s pause plus 0.5 s fall.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // onStop releases the music player when the user leaves during the delay.
                if (bgmPlayer != null) showEndScreen();
            }
        }, 4000);
    }

    void showEndScreen() {
        soundPool.pause(rocketStreamId);
        // The music plays only on the end screen; resetGame pauses it.
        bgmPlayer.start();
        for (final View v: gameViews) {
            v.setEnabled(false);
            v.animate().alpha(0).setDuration(1000).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Alpha is restored after hiding, so the view is opaque when resetGame shows
                    // it again.
                    v.setAlpha(1);
                    v.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
        for (View v: endViews) {
            v.setVisibility(View.VISIBLE);
            // Starting from transparent makes each showing fade in over one second.
            v.setAlpha(0);
            v.animate().alpha(1).setDuration(1000);
        }
        rotateAnimator.start();
    }

    /**
     * The play label and the result label both show the same score.
     */
    void setScore(int value) {
        score = value;
        scoreLabel.setText(String.valueOf(value));
        resultScoreLabel.setText(String.valueOf(value));
    }

    void loadWords() {
        // Word lists sit in the story's Games folder as ZH.txt and EN.txt; ZH is tried first.
        String spellPath = AppUtils.getStoragePath(this.story.storyDir + "/" + this.story.storyId + "/Games");
        String[] langCodes = new String[] {"ZH", "EN"};
        for (String code: langCodes) {
            String encoding = "UTF-8";
            // The ZH list is read as UTF-16, where Java takes the byte order from a leading
            // byte-order mark and otherwise reads big-endian.
            if (code.equalsIgnoreCase("ZH"))
                encoding = "UTF-16";

            String path = spellPath + "/" + code + ".txt";

            if (!(new File(path)).exists())
                continue;

            try {
                // language and words are set before reading, so a file that fails partway keeps
                // the lines read before the failure.
                language = code;
                words = new ArrayList<>();
                FileInputStream fileInputStream = new FileInputStream(path);
                BufferedReader br = new BufferedReader(new InputStreamReader(fileInputStream, encoding));
                String strLine;
                while ((strLine = br.readLine()) != null) {
                    Log.d("ASS", "While 1");
                    if (strLine.length() > 0) {
                        // Lines go through RichTextView.format and only the plain text is kept;
                        // for ZH, bracketed parts are removed non-greedily, so "a(x)b(y)" becomes
                        // "ab".
                        Spannable ss = RichTextView.format(strLine, Color.WHITE, 50);
                        if (language.equalsIgnoreCase("ZH")) {
                            words.add(ss.toString().replaceAll("\\((.*?)\\)", ""));
                        }
                        else
                            words.add(ss.toString());
                    }
                    Log.d("SPELL", "~" + strLine + "~");
                }
                br.close();
            }
            catch (Exception e) {
                Log.d("SPELL", "Exception = " + e.toString());
            }
            // The first language whose list is non-empty and whose first word has an image wins,
            // and ZH is tried first. If neither file exists, words stays empty.
            if (words.size() > 0 && loadImage(words.get(0)) != null) {
                break;
            }
        }
    }

    Bitmap loadImage(String word) {
        String folder = AppUtils.getStoragePath(this.story.storyDir + "/" + this.story.storyId + "/Games");
        // The word itself is the file name; jpg is tried before png, and the result is null if
        // neither decodes.
        Bitmap bitmap = BitmapFactory.decodeFile(folder + "/" + word + ".jpg");
        if (bitmap == null)
            bitmap = BitmapFactory.decodeFile(folder + "/" + word + ".png");

        return bitmap;
    }

    void playWordAudio() {
        // The audio file is tried under the exact word first, then under its lowercase form.
        String wordAudioPath = story.getWordsDir() + "/" + questions.get(questionIndex) + ".mp3";
        if (!AppUtils.storageFileExists(wordAudioPath)) {
            wordAudioPath = story.getWordsDir() + "/" + questions.get(questionIndex).toLowerCase() + ".mp3";
        }
        if (AppUtils.storageFileExists(wordAudioPath)) {
            Log.d("SPELL", "Load audio from " + wordAudioPath);
            try {
                // The previous player is stopped and released first, so only one word plays at a
                // time.
                if (voicePlayer != null) {
                    voicePlayer.stop();
                    voicePlayer.release();
                }
                voicePlayer = new MediaPlayer();
                voicePlayer.setDataSource(AppUtils.getStoragePath(wordAudioPath));
                voicePlayer.prepare();
                voicePlayer.start();
            }
            catch (Exception ex) {
                // After a failure no player is kept, so playAudio does nothing for this word.
                voicePlayer = null;
            }
        }
    }

    void loadMcqMap() {
        mcqMap = new HashMap<>();
        String filePath = this.story.storyDir + "/" + this.story.storyId + "/Games";
        filePath = AppUtils.getStoragePath(filePath);
        filePath = PathUtils.resolvePath(filePath, "mcq.txt");
        if ((new File(filePath)).exists()) {
            try {
                FileInputStream fileInputStream = new FileInputStream(filePath);
                // Read with the default charset, unlike the word lists. Each line is
                // word=opt1,opt2; lines without '=' are skipped, text after a second '=' is
                // dropped, and a later line for the same word replaces an earlier one.
                BufferedReader br = new BufferedReader(new InputStreamReader(fileInputStream));
                String strLine;
                while ((strLine = br.readLine()) != null) {
                    if (strLine.length() == 0)
                        continue;
                    String[] tokens = strLine.split("=");
                    if (tokens.length >= 2) {
                        mcqMap.put(tokens[0], tokens[1].split(","));
                    }
                }
                br.close();
            }
            catch (Exception e) {
                Log.d("SPELL", "Exception = " + e.toString());
            }
        }
    }

    //returns a WRONG answer
    String pickWrongAnswer(String question, ArrayList<String> excludedWords) {
        // Three tiers are tried in turn: the word's mcq.txt options, then round words with the
        // same unit count, then any round word not excluded.
        ArrayList<String> candidates = new ArrayList<>();
        if (mcqMap != null && mcqMap.containsKey(question)) {
            String[] array = mcqMap.get(question);
            for (String word: array) {
                if (!excludedWords.contains(word)) {
                    candidates.add(word);
                }
            }
        }
        if (candidates.size() == 0) {
            // For example, for "ice cream" in EN the count is 2, so other two-word entries
            // qualify.
            int count = countUnits(question);
            for (String word: questions) {
                if (!excludedWords.contains(word) && countUnits(word) == count) {
                    candidates.add(word);
                }
            }
        }
        if (candidates.size() == 0) {
            for (String word: questions) {
                if (!excludedWords.contains(word)) {
                    candidates.add(word);
                }
            }
        }
        // Picks uniformly among the candidates of the first tier that found any.
        int r = (int)(Math.random() * candidates.size());
        return candidates.get(r);
    }

    /**
     * ZH counts characters; other languages count space-separated pieces, so "ice cream" gives 2.
     */
    int countUnits(String input) {
        if (this.language.equalsIgnoreCase("ZH"))
            return input.length();
        return input.split(" ").length;
    }

    void logResult(int score, int total) {
        Story2 matchStory = null;
        // The Story2 is matched by its title to this story's name, ignoring case; without a match
        // nothing is sent.
        for (Story2 story: StoryManager.getInstance().stories) {
            if (story.title.equalsIgnoreCase(this.story.name)) {
                matchStory = story;
                break;
            }
        }
        if (matchStory == null) {
            return;
        }
        String result = score + "/" + total;
        // The result goes out as "score/total", e.g. "60/80", under the "quiz" activity type.
        Network.logActivity("quiz", matchStory.id, result, Session.buildAuthHeaders());
    }

}
