/*
 * Binds a mixed list of local Project and remote ProjectInfo objects into rows that show a date, a
 * leader and the other member names. bindProject reads different fields for each type and then
 * shares one path for the leader lookup, the joining of names and the button wiring. The delete
 * and next buttons pass the row's own item object to listeners that may be unset, so a caller can
 * tell which project was chosen. setItems swaps the whole list and rebinds every row.
 */
package adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.ImageItem;
import com.beltato.moooplus.Session;

import app.project.Project;
import app.project.ProjectInfo;
import portfolio.Member;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ProjectListAdapter extends RecyclerView.Adapter {

    /**
     * Holds Project or ProjectInfo objects; for any other type bindProject returns before touching
     * the row's views.
     */
    private List<Object> items;
    /**
     * Public and may be null; both listeners are read when a button is clicked, not when the row
     * is bound, so they can be set or replaced after binding.
     */
    public DeleteListener deleteListener;
    public NextListener nextListener;

    public ProjectListAdapter(List<Object> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Every row inflates the same layout whatever viewType is, so viewType is unused.
     */
    public ProjectViewHolder createHolder(ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_project, parent, false);
        return new ProjectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder builds every holder this adapter creates.
        bindProject((ProjectViewHolder)holder, position);
    }

    public void bindProject(ProjectViewHolder holder, int position) {
        // Uses US English month names and an AM/PM marker on a 12-hour clock, whatever the device
        // locale.
        final SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy, h:mm a", Locale.US);

        final Object item = items.get(position);
        Date date;
        String leader;
        // A set, so a name held by several characters appears once; HashSet order makes the joined
        // name order unpredictable.
        Set<String> group = new HashSet<>();
        if (item instanceof Project) {
            Project localProject = (Project)item;
            String name = localProject.getName();
            date = localProject.creationDate;

            localProject.loadCastings();

            Log.d("ASS", "Has local project: " + name);

            for (ImageItem img : localProject.story.characters) {
                // Characters with no full name are left out of the member list.
                if (img.fullName == null) { continue; }
                group.add(img.fullName);
            }

            leader = localProject.owner;
            // Only local projects fall back to "local user" for a null or empty owner; a remote
            // owner is used as given.
            if ((leader == null) || (leader.length() == 0)) {
                leader = "local user";
            }
        } else if (item instanceof ProjectInfo) {
            ProjectInfo remoteProject = (ProjectInfo)item;

            String name = remoteProject.name;
            date = remoteProject.lastUpdated;

            Log.d("ASS", "Has remote project: " + name);

            group.addAll(remoteProject.characters.values());

            leader = remoteProject.owner;
        } else {
            // Invalid project type
            return;
        }

        // The leader is found by username but removed from the group by full name, because the
        // group holds full names.
        Member leaderMember = Session.getInstance().findUserByUsername(leader);
        if (leaderMember != null) {
            // Remove the leader from the member list
            group.remove(leaderMember.fullName);

            leaderMember.showOn(holder.leaderImage);
            leaderMember.bindText(holder.leaderText);
        } else {
            // If we don't know our leader, then show a generic icon
            holder.leaderText.setText(leader);
            holder.leaderImage.setImageResource(R.drawable.user_photo);
        }

        // Joins the names with commas, for example {"Ana", "Ben"} gives "Ana, Ben" in set order.
        String groupText = "";
        for (String member : group) {
            if (groupText.length() > 0) {
                groupText += ", ";
            }
            groupText += member;
        }

        // Also covers the case where the leader was the only member and was removed above.
        if (groupText.length() == 0) {
            groupText = "none";
        }

        holder.dateText.setText(format.format(date));
        holder.memberText.setText(groupText);
        
        // New listeners are set on every bind so a recycled holder reports the item it now shows,
        // captured through the final item.
        holder.deleteButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (deleteListener != null) {
                    deleteListener.onDelete(item);
                }
            }
        });

        holder.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nextListener != null) {
                    nextListener.onNext(item);
                }
            }
        });
    }

    /**
     * Keeps the given list reference rather than a copy, so later changes to it show up on the
     * next bind.
     */
    public void setItems(List<Object> data) {
        this.items = data;
        notifyDataSetChanged();
    }

    static class ProjectViewHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        TextView memberText;
        TextView leaderText;
        ImageView leaderImage;
        Button deleteButton;
        Button nextButton;

        ProjectViewHolder(ViewGroup view) {
            super(view);
            this.dateText = (TextView) view.findViewById(R.id.text_date);
            this.memberText = (TextView) view.findViewById(R.id.text_member);
            this.leaderText = (TextView) view.findViewById(R.id.text_leader);
            this.leaderImage = (ImageView) view.findViewById(R.id.image_leader);
            this.deleteButton = (Button) view.findViewById(R.id.button_delete);
            this.nextButton = (Button) view.findViewById(R.id.button_next);
        }
    }

    public interface DeleteListener {
        void onDelete(Object item);
    }

    public interface NextListener {
        void onNext(Object item);
    }
}
