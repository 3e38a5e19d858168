/*
 * Fills one portfolio cell from a Story, finding its child views by id, so the cell's layout must
 * contain all six ids. The date, comment count, a fixed "No" share label, type label and colour,
 * and the actor line are set synchronously. The thumbnail is then cleared, the image view is
 * tagged with the story, and an anonymous AsyncTask downloads thumbUrl. The image is shown only if
 * the tag still matches when the download finishes.
 */
package portfolio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.Story;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PortfolioCell extends FrameLayout {
	public PortfolioCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setContent(final Story story) {
		final ImageView thumb = (ImageView) findViewById(R.id.image_thumb);
		TextView date = (TextView) findViewById(R.id.text_date);
		TextView actor = (TextView) findViewById(R.id.text_actor);
		TextView shared = (TextView) findViewById(R.id.text_shared);
		TextView comment = (TextView) findViewById(R.id.text_comment);
		TextView type = (TextView) findViewById(R.id.text_type);

		// The pattern gives a two-digit day, the full month name, the year and a 12-hour time with
		// AM/PM, formatted in the default locale.
		date.setText(new SimpleDateFormat("dd MMMM yyyy, h:mm a").format(story.when));
		// A count of 0 or 1 uses the singular string and 2 or more the plural; the count is passed
		// as the format argument either way.
		comment.setText(this.getContext().getString(story.commentCount > 1 ? R.string.n_comments : R.string.n_comment, story.commentCount));
		shared.setText(this.getContext().getString(R.string.shared, "No"));
		type.setText(story.projectType);

		int color;
		// Exact, case-sensitive match. "Tell" keeps the raw type text and a literal label. Any
		// other type keeps the raw text, no background colour and an empty actor prefix.
		if (story.projectType.equals("Act")) {
			type.setText(R.string.act_2);
			actor.setText(R.string.acted_by_2);
			color = Color.argb(255, 20, 150, 255);
			type.setBackgroundColor(color);
		} else if (story.projectType.equals("Speak")) {
			type.setText(R.string.speak_2);
			actor.setText(R.string.presented_by);
			color = Color.argb(255, 75, 170, 10);
			type.setBackgroundColor(color);
		} else if (story.projectType.equals("Tell")) {
			actor.setText("Told By: ");
			color = Color.argb(255, 120, 60, 230);
			type.setBackgroundColor(color);
		} else {
			actor.setText("");
		}

		// A null member list is treated as empty. Names are joined with ", ", so ["x","y"] gives
		// "x, y" and the actor line becomes the prefix, a space, then "x, y".
		ArrayList<String> arr = story.members;
		if (arr == null) arr = new ArrayList<String>();
		String s = "";
		for (String m : arr) {
			if (s.length() > 0) s += ", ";
			s += m;
		}
		actor.setText(actor.getText() + " " + s);

		// Clears the previous story's image so a reused cell shows nothing stale while the new
		// thumbnail downloads.
		thumb.setImageBitmap(null);
		// showBitmap sets the image only while the tag is still this story's, so a download that
		// finishes after the cell was reused is not shown.
		thumb.setTag(story);

		new AsyncTask() {
			// Returns null on any failure; showBitmap then sets a null image, which leaves the
			// view empty.
			protected Bitmap downloadBitmap(String... args) {
				String url = Network.encodeSpaces(args[0]);
				Log.d("ASS", "Download bitmap from " + url);

				InputStream is = null;
				Bitmap bitmap = null;

				try {
					URLConnection conn = new URL(url).openConnection();
					is = Network.openFollowingRedirects(conn).stream;
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
					Log.e("Error", String.valueOf(e.getMessage()));
					e.printStackTrace();
				}

				return bitmap;
			}

			// Compares by identity with the tag set in setContent.
			protected void showBitmap(Bitmap bitmap) {
				if (thumb.getTag() == story)
					thumb.setImageBitmap(bitmap);
			}

			@Override
			protected Object doInBackground(Object[] args) {
				return downloadBitmap((String[])args);
			}

			@Override
			protected void onPostExecute(Object result) {
				showBitmap((Bitmap)result);
			}
		}.execute(new String[]{story.thumbUrl});
	}
}
