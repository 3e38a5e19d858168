/*
 * Shows a picture-and-word spelling lesson for one story. On each start it reads a word list from
 * the story's Games folder and pairs each word with an image and an optional translation line. It
 * then builds a three-column grid of thumbnails from those images. Tapping a thumbnail or swiping
 * the main image calls showPage, which moves a highlight border, shows the page's image and bold
 * word, and may play the word's audio. The words, annotations, translations and bitmaps lists
 * share one index, the page number. onStop empties these lists and onStart rebuilds them.
 */
package activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import annotation.AnnotationView;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.RichTextView;
import com.beltato.moooplus.Session;
import com.beltato.moooplus.StoryManager;
import com.beltato.moooplus.StoryEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SpellActivity extends BaseActivity {
	String 				language = "";
	/**
	 * Page currently shown. Swipes step from it, and playAudio uses it to pick the annotation.
	 */
	int 				currentIndex = 0;
	private StoryEntry 				story;
	/**
	 * X position recorded on ACTION_DOWN, compared on ACTION_UP to detect a swipe.
	 */
	float 				touchStartX;
    MediaPlayer         audioPlayer;

	RichTextView		wordView;
    ViewGroup           thumbnailContainer;
	ImageView			imageContent;
	AnnotationView		annotationView;

    Drawable            borderDrawable;
    Drawable            transparentDrawable;
    View                highlightView;
    ArrayList<String>    	words;
	/**
	 * Formatted word text used as the base name of each page's image and audio file. It is not the
	 * displayed text.
	 */
	ArrayList<String>    	annotations;
	ArrayList<String>    	translations;
	/**
	 * One entry per word, in word order. An entry is null when no image decoded for that word.
	 */
	ArrayList<Bitmap>		bitmaps;

	/**
	 * Drops the page lists and thumbnail views on stop so their bitmaps are no longer referenced.
	 * translations is left alone because loadStory replaces it.
	 */
	void clearLoadedPages() {
		words.clear();
		annotations.clear();
		bitmaps.clear();
        thumbnailContainer.removeAllViews();
        System.gc();
	}

	/**
	 * Only the upper bound is checked: with 5 bitmaps, index 5 or more returns without changing
	 * the page.
	 */
	void showPage(int index) {
		if (index >= bitmaps.size()) {
			return;
		}

		currentIndex = index;

        // A view can have only one parent, so the highlight must leave the previous thumbnail
        // before it is added to the new one; adding it otherwise would throw.
        if (highlightView.getParent() != null) {
            ((ViewGroup)highlightView.getParent()).removeView(highlightView);
        }
		((ViewGroup)thumbnailContainer.getChildAt(index)).addView(highlightView);
		highlightView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		highlightView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

		imageContent.setImageBitmap(bitmaps.get(index));

		wordView.textColor = Color.BLACK;
		wordView.isChinese = language.equalsIgnoreCase("ZH");

		// The translation file can be shorter than the word list; pages past its end get a null
		// translation.
		String translatedWord = null;
		if (index < translations.size()) {
			translatedWord = translations.get(index);
		}
		wordView.showText("[b]" + words.get(index) + "[/b]", translatedWord);

        // Play audio automatically only if not verified
        if (!Session.getInstance().isVerified()) playAudio();
	}

	/**
	 * Tries the .jpg file first and then the .png with the same base name. Returns null if neither
	 * decodes.
	 */
	Bitmap loadImage(String imageName) {
		// Try load from extracted stories
		String dir = AppUtils.getStoragePath(story.storyDir + "/" + story.storyId + "/Games");
		Bitmap bmp = BitmapFactory.decodeFile(dir + "/" + imageName + ".jpg");
		if (bmp == null) {
			bmp = BitmapFactory.decodeFile(dir + "/" + imageName + ".png");
		}
		return bmp;
	}

	/**
	 * Runs from onStart and needs story to be set. It fills the four page lists, then defers
	 * thumbnail building until after layout.
	 */
	void loadStory() {
		Log.d("Spell", "Load words");
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

        String dir = AppUtils.getStoragePath(story.storyDir + "/" + story.storyId + "/Games");

		// Find chinese or english dictionary
		String[] langs = new String[]{"ZH", "EN"};

		ArrayList<String> lines = null;
		for (String l : langs) {
			// The lists are reset per language, so a rejected language leaves nothing behind for
			// the next one. If no language is accepted, the lists from the last file read remain.
			words = new ArrayList<>();
		    annotations = new ArrayList<>();

			lines = new ArrayList<String>();
			String filename = dir + "/" + l + ".txt";
			String charset = l.equalsIgnoreCase("ZH")? "UTF-16" : "UTF-8";
			if (new File(filename).exists()) {
				try {
					FileInputStream instream = new FileInputStream(filename);
					InputStreamReader inputreader = new InputStreamReader(instream, charset);
					BufferedReader buffreader = new BufferedReader(inputreader);

					String line;
					while ((line = buffreader.readLine()) != null) {
						lines.add(line);
						Log.d("SPELL", line);
					}
					buffreader.close();
					language = l;

					for (String s : lines) {
						// Blank lines are skipped here and at the same lines of the translation list.
						if (s.length() == 0) {
							continue;
						}

						words.add(s);
						String annotation = "[b]" + s + "[/b]";

						// Render annotation
						String text = RichTextView.format(annotation, Color.BLACK, metrics.heightPixels * 50 / 800).toString();

						// Remove () for ZH
						if (language.equalsIgnoreCase("ZH")) {
							// The non-greedy pattern strips each parenthesised part. For example,
							// "word(hint)" becomes "word", so the file name matches the bare word.
							text = text.replaceAll("\\((.*?)\\)", "");
						}

						// Add to annotation list
						annotations.add(text);
					}
				}
				catch (Exception e) {
					Log.d("SPELL", "Exception = " + e.toString());
				}

				// A language is kept only if the first word's image loads. Otherwise the next
				// language in the list is tried.
				if (words.size()>0 && annotations.size()>0) {
					if (loadImage(annotations.get(0)) != null) break;
				}
			}
		}

		// Load translation
		translations = new ArrayList<>();
		// Reads the first existing file of the other language as translations; its lines pair with
		// the word file's lines.
		for (String l : langs) {
			if (l.equals(language)) continue;

			String filename = dir + "/" + l + ".txt";
			String charset = l.equalsIgnoreCase("ZH") ? "UTF-16" : "UTF-8";
			if (new File(filename).exists()) {
				try {
					FileInputStream instream = new FileInputStream(filename);
					InputStreamReader inputreader = new InputStreamReader(instream, charset);
					BufferedReader buffreader = new BufferedReader(inputreader);

					String line;
					for (int n = 0; (line = buffreader.readLine()) != null; n++) {
						// Skips translation lines at the same positions as blank word lines so
						// pages stay aligned. For example, words "a","","b" with translations
						// "x","","y" give translations x,y.
						if (n < lines.size() && lines.get(n).length() == 0) continue;
						translations.add(line);
					}
					buffreader.close();
					// Only the first existing file of another language is read; on a read error
					// the search also stops.
					break;
				} catch (Exception e) {
					Log.d("SPELL", "Exception = " + e.toString());
					break;
				}
			}
		}

        // Load pages for scroll thumbs
		bitmaps = new ArrayList<>();
		// A word without an image keeps its page with a null bitmap, so pages pair with words.
		for (String a: annotations) {
		    Bitmap bmp = loadImage(a);
            Log.d("SPELL", "Load image from " + (a + ".jpg"));

		    bitmaps.add(bmp);
        }

		// Posted to the view's queue so the sizes below read the container's measured width after
		// layout. showPage also needs highlightView, which is created here.
		thumbnailContainer.post(new Runnable() {
			@Override
			public void run() {
				if (thumbnailContainer == null) return;
				Context context = thumbnailContainer.getContext();
				if (context == null) return;

                borderDrawable = context.getResources().getDrawable(R.drawable.border_f0b704_transparent_1dp);
                transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
				highlightView = new View(context);
                highlightView.setBackgroundResource(R.drawable.border_f0b704_transparent_1dp);

				for (int i=0; i<bitmaps.size(); i++) {
					FrameLayout frameLayout = new FrameLayout(context);
					thumbnailContainer.addView(frameLayout);

					// The params come from addView; the cast requires the container to hand out
					// margin-capable params.
					ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) frameLayout.getLayoutParams());

					// Calculate width and height
					float margin = thumbnailContainer.getMeasuredWidth() * 0.025f;
					float w = thumbnailContainer.getMeasuredWidth() * 0.3f;
					layoutParams.width = (int)w;
					layoutParams.height = layoutParams.width * 3 / 4;
					layoutParams.leftMargin = (int)((w + margin) * (i%3) + margin);
                    layoutParams.topMargin = (int)((layoutParams.height + margin) * (i/3) + margin);
                    layoutParams.bottomMargin = (int)margin;
					Log.d("SPELL", "Width = " + layoutParams.width);

					frameLayout.setClickable(true);
					frameLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ViewGroup)thumbnailContainer.getParent()).scrollTo(0, (int)v.getY());
                            showPage(thumbnailContainer.indexOfChild(v));
                        }
                    });

                    ImageView imageView = new ImageView(context);
                    // Default no border
					imageView.setBackground(transparentDrawable);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageView.setImageBitmap(bitmaps.get(i));
					frameLayout.addView(imageView);
					imageView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
					imageView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				}

				// Show first page
				showPage(0);
			}
		});
	}

    /**
     * Stops only a playing player, then resets and releases it. The finally block nulls the field
     * even after an exception, so playAudio always starts from a fresh player.
     */
    void releaseAudio() {
        try {
            if (audioPlayer != null) {
                Log.d("ASS", "Release audio");
                if (audioPlayer.isPlaying()) {
                    audioPlayer.stop();
                }
                audioPlayer.reset();
                audioPlayer.release();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            audioPlayer = null;
        }
    }

    void playAudio() {
        releaseAudio();
        // Releasing first keeps at most one player alive.
        if (currentIndex >= annotations.size()) return;

        // Check for audio
        String filePath = PathUtils.resolvePath(story.getWordsDir(), annotations.get(currentIndex) + ".mp3");
        // Tries the exact name first and then the lowercase name. For example, "Cat.mp3" falls
        // back to "cat.mp3".
        if (!AppUtils.storageFileExists(filePath)) {
            filePath = PathUtils.resolvePath(story.getWordsDir(), annotations.get(currentIndex).toLowerCase() + ".mp3");
        }
        if (AppUtils.storageFileExists(filePath)) {
            try {
                audioPlayer = new MediaPlayer();
                audioPlayer.setDataSource(AppUtils.getStoragePath(filePath));
                audioPlayer.prepare();
                audioPlayer.start();

                Log.d("SPELL", "Load audio from " + filePath);
            }
            catch (Exception ex) {
                // A failed prepare or start releases the half-built player so it is not reused.
                releaseAudio();
            }
        }
        else {
            Log.d("SPELL", "No audio at "+filePath);
        }
    }

    //==========================================
    //          Activity life cycle
    //==========================================


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spell);
		String storyName = getIntent().getStringExtra("story");
        // The story is looked up next and used by loadStory() in onStart, which runs after
        // onCreate returns.
        loadStory(storyName);
		story = StoryManager.getInstance().findStoryByName(storyName);

        thumbnailContainer =    findViewById(R.id.scroll_thumb);
        imageContent = 			findViewById(R.id.image_content);

		// Annotation
		FrameLayout viewContent = findViewById(R.id.view_content);
		// The word view fills view_content but is not clickable, so taps reach the container's
		// listener below.
		wordView = new RichTextView(this);
		wordView.fontSize = 50;
		viewContent.addView(wordView);
		wordView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		wordView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		wordView.setClickable(false);

		viewContent.setClickable(true);
		viewContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Verified sessions neither auto-play audio in showPage nor play it on tap; the
                // audio button still plays for everyone.
                if (!Session.getInstance().isVerified())
				    playAudio();
			}
		});

		// Detect touch event for image view (swipe left/right)
		imageContent.setClickable(true);
		imageContent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						// Store start position
						touchStartX = event.getX();
						break;
					}

					case MotionEvent.ACTION_UP: {
						// A move of more than 50 pixels counts as a swipe. Right means delta > 50
						// and advances; left means start minus end > 50 and goes back.
						float touchDeltaX = event.getX() - touchStartX;
						if (touchDeltaX > 50) {
							Log.d("ASS", "Swipe right");
							// This matches only when currentIndex is below the last thumbnail, so
							// the last page stays put.
							for (int i=0; i<thumbnailContainer.getChildCount()-1; i++) {
								if (i == currentIndex) {
									showPage(i+1);
									break;
								}
							}
						}
						else if (touchStartX - event.getX() > 50) {
							Log.d("ASS", "Swipe left");
							// This starts at 1, so a left swipe on page 0 does nothing.
							for (int i=1; i<thumbnailContainer.getChildCount(); i++) {
								if (i == currentIndex) {
									showPage(i-1);
									break;
								}
							}
						}
					}
				}

				// Returning false leaves the event unconsumed, so the image view's own handling
				// still runs.
				return false;
			}
		});

		// Annotation
        annotationView = findViewById(R.id.view_annotation);

        // Audio
        ImageButton audioButton = findViewById(R.id.button_audio);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playAudio();
            }
        });

        // The annotation view is shown only to verified sessions.
        if (!Session.getInstance().isVerified()) {
            annotationView.setVisibility(View.GONE);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebuilds the pages on every start because onStop clears them.
		loadStory();
	}

	@Override
	protected void onStop() {
		super.onStop();
		clearLoadedPages();
		imageContent.setImageBitmap(null);
        releaseAudio();
	}

	public void quiz(View v) {
		// The multiple-choice quiz is used when the story list marks the story quiz_mcq.
		Intent intent = new Intent(this, story.quizMcq ? QuizMCQActivity.class : QuizActivity.class);
		intent.putExtra("story", story.name);
		startActivityForResult(intent, BaseActivity.REQUEST_CODE);
	}
}
