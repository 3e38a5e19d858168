/*
 * Shows a list of Story2 objects, each as a thumbnail plus a line about its character count.
 * bindStory decides for each row whether the thumbnail is grayed and inert or in colour and
 * clickable, based on the story's lock and the session's anonymous state. Taps on enabled rows go
 * to the public clickListener. setStories replaces the list and rebinds every row.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.Session;
import com.beltato.moooplus.Story2;

import java.util.List;

public class StoryListAdapter extends RecyclerView.Adapter {

    /**
     * Stored by reference, not copied.
     */
    private List<Story2> stories;
    /**
     * Called without a null check whenever an enabled thumbnail is tapped.
     */
    public StoryClickListener clickListener;

    public StoryListAdapter(List<Story2> stories) {
        this.stories = stories;
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public StoryViewHolder createHolder(ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.row_story, parent, false);
        return new StoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindStory((StoryViewHolder)holder, position);
    }

    public void bindStory(StoryViewHolder holder, int position) {
        // Final so the click listener below can capture the story of this row.
        final Story2 story = stories.get(position);

        story.loadThumbnail(holder.storyImage);

        // A story is grayed and not clickable when it is locked, or when the session is
        // anonymous and the story has no matching entry. Clearing the listener also removes one
        // left by a recycled row.
        if (story.locked || (Session.getInstance().isAnonymous() && (story.findMatchingEntry() == null))) {
            AppUtils.setGrayscale(holder.storyImage, true);
            holder.storyImage.setOnClickListener(null);
        } else {
            AppUtils.setGrayscale(holder.storyImage, false);
            holder.storyImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onStoryClick(story);
                }
            });
        }

        // With the "act" feature a story with a characterCount of 3 shows "x 3" beside the
        // character icon; without it the icon is set to GONE, so it also gives up its space in the
        // layout.
        if (story.features.contains("act")) {
            holder.storyText.setText("x " + story.characterCount);
            holder.characterImage.setVisibility(View.VISIBLE);
        } else {
            holder.storyText.setText("No ACT function");
            holder.characterImage.setVisibility(View.GONE);
        }
    }

    /**
     * Rebinds all rows, which also reapplies the grayscale and click state.
     */
    public void setStories(List<Story2> stories) {
        this.stories = stories;
        notifyDataSetChanged();
    }

    /**
     * Caches the three view lookups once per inflated row.
     */
    static class StoryViewHolder extends RecyclerView.ViewHolder {
        TextView storyText;
        ImageView storyImage;
        ImageView characterImage;

        StoryViewHolder(ViewGroup view) {
            super(view);
            this.storyText = (TextView) view.findViewById(R.id.story_text);
            this.storyImage = (ImageView) view.findViewById(R.id.story_image);
            this.characterImage = (ImageView) view.findViewById(R.id.image_character);
        }
    }

    public interface StoryClickListener {
        void onStoryClick(Story2 story);
    }

}
