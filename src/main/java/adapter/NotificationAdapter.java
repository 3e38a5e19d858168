/*
 * Shows ProjectInfo entries as notification rows. Each row has the owner's name and photo, the
 * last-update time, the thumbnail of a matching story, an optional "new" label, and a button that
 * hands the row's ProjectInfo to a listener. setNotifications replaces the item list and its
 * parallel newFlags list together, then redraws every row. At bind time the owner is looked up
 * through the Session singleton and the thumbnail through StoryManager's stories list.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.project.ProjectInfo;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.StoryManager;
import com.beltato.moooplus.Story2;
import com.beltato.moooplus.Session;

import portfolio.Member;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {
    /**
     * May be null. It is read when the button is tapped, so a tap with no listener does nothing.
     */
    public OnNotificationClickListener listener;

    private List<ProjectInfo> notifications;
    private List<Boolean> newFlags; // Per-row flags for showing the "new" label

    public NotificationAdapter(List<ProjectInfo> notifications) {
        // newFlags stays null here, so no row shows the label until setNotifications supplies
        // flags.
        this.notifications = notifications;
    }

    @Override
    public int getItemCount() {
        // The constructor's list must not be null. setNotifications swaps a null list for an empty
        // one.
        return notifications.size();
    }

    @Override
    public NotificationAdapter.NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(NotificationAdapter.NotificationHolder holder, int position) {
        bindHolder(holder, position);
    }

    public NotificationHolder inflateHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.row_notification, parent, false);
        return new NotificationHolder(v);
    }

    public void bindHolder(final NotificationHolder holder, int position) {
        // Shows the short month name, day, year and 12-hour time with an AM/PM marker, using
        // English names.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy, h:mm a", Locale.US);
        final ProjectInfo info = notifications.get(position);
        Date date = info.lastUpdated;
        String leader = info.owner;
        // The owner string is treated as a username and looked up among the session's users.
        Member member = Session.getInstance().findUserByUsername(leader);
        if (member != null) {
            member.showOn(holder.leaderImage);
            member.bindText(holder.leaderName);
        } else {
            // With no matching member, the raw owner string and a generic photo are shown. A known
            // member fills both views through its own methods.
            holder.leaderName.setText(leader);
            holder.leaderImage.setImageResource(R.drawable.user_photo);
        }

        // format needs a non-null lastUpdated.
        holder.dateText.setText(dateFormat.format(date));

        // info is final, so the click hands over the exact ProjectInfo object bound to this row.
        holder.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onNotificationClick(info);
            }
        });

        // Uses the thumbnail of the first story whose fileName matches. With no match or
        // no list, the image view is left as it was.
        if (StoryManager.getInstance().stories != null) {
            for (Story2 story : StoryManager.getInstance().stories) {
                // equals is called on info.storyFile, so it must be non-null, while a story's
                // fileName may be null.
                if (info.storyFile.equals(story.fileName)) {
                    story.loadThumbnail(holder.thumbImage);
                    break;
                }
            }
        }

        // newFlags may be null or shorter than the list, and a missing entry means no label.
        // INVISIBLE keeps the label's space so the row layout does not shift.
        boolean hasUnreadUpdates = false;
        // For example, flags [true, false] with three rows label only row 0, and row 2 has no
        // entry. A null Boolean entry would fail on unboxing, so entries must be non-null.
        if (newFlags != null && position < newFlags.size())
            hasUnreadUpdates = newFlags.get(position);
        holder.newText.setVisibility(hasUnreadUpdates ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A null list becomes empty. newFlags is kept as given and matched to notifications by
     * index.
     */
    public void setNotifications(List<ProjectInfo> notifications, List<Boolean> newFlags) {
        this.notifications = notifications != null ? notifications : new ArrayList<>();
        this.newFlags = newFlags;
        // Both lists change at once with no per-item information, so every row is rebound.
        notifyDataSetChanged();
    }

    static class NotificationHolder extends RecyclerView.ViewHolder {
        TextView dateText, leaderName, newText;
        ImageView leaderImage, thumbImage;
        Button nextButton;

        NotificationHolder(ViewGroup view) {
            super(view);
            dateText = (TextView)view.findViewById(R.id.text_date);
            leaderName = (TextView)view.findViewById(R.id.text_leader);
            leaderImage = (ImageView)view.findViewById(R.id.image_leader);
            thumbImage = (ImageView)view.findViewById(R.id.image_thumb);
            nextButton = (Button)view.findViewById(R.id.button_next);
            newText = (TextView)view.findViewById(R.id.text_new);
        }
    }

    /**
     * Receives the same ProjectInfo object that was bound to the tapped row.
     */
    public interface OnNotificationClickListener {
        void onNotificationClick(ProjectInfo info);
    }
}
