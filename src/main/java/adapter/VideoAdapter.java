/*
 * Shows Story videos as RecyclerView cells with date, comment count, a coloured type label, a
 * reviewed mark, member names and a downloaded thumbnail. bindHolder sets all text at once and
 * then starts one AsyncTask per bind that fetches thumbUrl in the background. The task shows the
 * result only if the image view still carries the tag that bind stored. setVideos replaces the
 * list and redraws, and a tap anywhere on a cell hands its Story to an optional listener.
 */
package adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.Story;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder> {
    public OnVideoClickListener listener;

    private List<Story> videos;

    public VideoAdapter(List<Story> videos) {
        this.videos = videos;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public VideoAdapter.VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VideoAdapter.VideoHolder holder, int position) {
        bindHolder(holder, position);
    }

    public VideoHolder inflateHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.cell_video, parent, false);
        return new VideoHolder(v);
    }

    public void bindHolder(final VideoHolder holder, int position) {
        final Story story = videos.get(position);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onVideoClick(story);
            }
        });
        Context context = holder.rootView.getContext();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
        holder.dateText.setText("published on " + dateFormat.format(story.when));
        // A count above 1 picks the plural resource and anything else the singular, so 0 and 1
        // both use the singular. The count is passed as the format argument.
        holder.commentText.setText(context.getString(story.commentCount > 1 ? R.string.n_comments : R.string.n_comment, story.commentCount));
        // The raw projectType is shown first. The branches below replace it for the three known
        // types, and any other type keeps its raw text. equals is then called on projectType, so
        // it must be non-null.
        holder.typeText.setText(story.projectType);
        holder.reviewedImage.setVisibility((story.teacherReviewed) ? View.VISIBLE : View.GONE);

        if (story.projectType.equals("Act")) {
            holder.typeText.setText(R.string.act);
            holder.actorText.setText(R.string.acted_by_2);
            holder.typeText.setBackgroundColor(Color.argb(255, 38, 196, 243));
        } else if (story.projectType.equals("Speak")) {
            holder.typeText.setText(R.string.speak);
            holder.actorText.setText(R.string.presented_by);
            holder.typeText.setBackgroundColor(Color.argb(255, 8, 188, 23));
        } else if (story.projectType.equals("Tell")) {
            holder.typeText.setText(R.string.tell);
            holder.actorText.setText("Told By: ");
            holder.typeText.setBackgroundColor(Color.argb(255, 120, 60, 230));
        } else {
            // Other types get an empty role label, so the final text starts with a space before
            // the names.
            holder.actorText.setText("");
        }

        ArrayList<String> members = story.members;
        // A null member list is treated as empty, which leaves only the role label and a trailing
        // space.
        if (members == null)
            members = new ArrayList<>();

        // Names are joined with ", " after the role label. For example, ["Ann", "Bo"] becomes
        // "Ann, Bo".
        StringBuilder actorText = new StringBuilder();
        for (String name : members) {
            if (actorText.length() > 0)
                actorText.append(", ");
            actorText.append(name);
        }
        // For example, the label "Told By: " with ["Ann", "Bo"] becomes "Told By:  Ann, Bo", with
        // two spaces because of the added " ".
        holder.actorText.setText(holder.actorText.getText() + " " + actorText.toString());
        final ImageView imageThumb = holder.thumbImage;
        // Cleared first so a recycled cell does not show the previous story's thumbnail while the
        // download runs.
        imageThumb.setImageBitmap(null);
        final Integer videoId = story.videoId;
        // The tag ties this view to this bind. A later bind for another video stores a different
        // Integer object.
        imageThumb.setTag(videoId);
        new AsyncTask<String,Void,Bitmap>() {
            protected Bitmap loadBitmap(String... params) {
                String imageUrl = Network.encodeSpaces(params[0]);
                Log.d("ASS", "Download bitmap from " + imageUrl);
                Bitmap bitmap = null;
                try {
                    // Redirects are followed through the Network helper. On any exception the
                    // error is logged and null is returned, and showBitmap then sets a null image.
                    InputStream input = Network.openFollowingRedirects(new URL(imageUrl).openConnection()).stream;
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                } catch (Exception e) {
                    Log.e("Error", String.valueOf(e.getMessage()));
                    e.printStackTrace();
                }
                return bitmap;
            }

            protected void showBitmap(Bitmap bitmap) {
                // This is a reference comparison with the Integer object stored by this bind. A
                // slower download that finishes after the cell was rebound for another video is
                // therefore dropped.
                if (imageThumb.getTag() == videoId)
                    imageThumb.setImageBitmap(bitmap);
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                // doInBackground runs off the UI thread, and onPostExecute runs back on it, where
                // the view may be touched.
                return loadBitmap(params);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                showBitmap(bitmap);
            }
        }.execute(story.thumbUrl);
    }

    public void setVideos(List<Story> videos) {
        // The list is stored by reference with no null check, and getItemCount reads it directly.
        this.videos = videos;
        notifyDataSetChanged();
    }

    static class VideoHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView dateText, commentText, actorText, typeText;
        ImageView thumbImage;
        ImageView reviewedImage;

        VideoHolder(ViewGroup view) {
            super(view);
            rootView = view;
            thumbImage = (ImageView)view.findViewById(R.id.image_thumb);
            dateText = (TextView)view.findViewById(R.id.text_date);
            actorText = (TextView)view.findViewById(R.id.text_actor);
            commentText = (TextView)view.findViewById(R.id.text_comment);
            typeText = (TextView)view.findViewById(R.id.text_type);
            reviewedImage = (ImageView)view.findViewById(R.id.image_reviewed);
        }
    }

    public interface OnVideoClickListener {
        void onVideoClick(Story story);
    }
}
