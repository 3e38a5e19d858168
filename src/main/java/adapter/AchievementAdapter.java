/*
 * Shows each Badge in the given list as one RecyclerView row, in list order. The RecyclerView's
 * create and bind callbacks hand off to inflateHolder and bindHolder: inflateHolder inflates the
 * row layout and caches its child views in an AchievementHolder, and bindHolder fills those views
 * from the badge at the row's position. The constructor's list is kept by reference and nothing
 * here replaces it.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.Badge;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class AchievementAdapter extends RecyclerView.Adapter<AchievementAdapter.AchievementHolder> {
    private List<Badge> badges;

    public AchievementAdapter(List<Badge> badges) {
        this.badges = badges;
    }

    @Override
    public int getItemCount() {
        // The row count is the list's current size, so the list passed in must not be null.
        return badges.size();
    }

    @Override
    public AchievementAdapter.AchievementHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(AchievementAdapter.AchievementHolder holder, int position) {
        bindHolder(holder, position);
    }

    public AchievementAdapter.AchievementHolder inflateHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView attaches the row itself; parent is still
        // passed so the row root's layout params are applied.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.row_achievement, parent, false);
        return new AchievementAdapter.AchievementHolder(v);
    }

    public void bindHolder(final AchievementAdapter.AchievementHolder holder, int position) {
        // The pattern gives a two-digit day, a short month name and a four-digit year, with
        // English month names whatever the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        Badge badge = badges.get(position);
        // format needs a non-null receivedOn.
        holder.dateText.setText("On " + dateFormat.format(badge.receivedOn) + ", this badge was awarded to you by");
        // toUpperCase uses the device's default locale.
        holder.badgeText.setText(badge.badgeName.toUpperCase());
        holder.senderText.setText(badge.giver.fullName);
        badge.loadFullImage(holder.badgeImage);
        badge.loadThumb(holder.senderImage);
    }

    static class AchievementHolder extends RecyclerView.ViewHolder {
        TextView dateText, badgeText, senderText;
        ImageView badgeImage, senderImage;

        /**
         * Each child view is looked up once per holder, so binding only sets values.
         */
        AchievementHolder(ViewGroup view) {
            super(view);
            dateText = (TextView)view.findViewById(R.id.text_date);
            badgeImage = (ImageView)view.findViewById(R.id.image_badge);
            senderImage = (ImageView)view.findViewById(R.id.image_sender);
            badgeText = (TextView)view.findViewById(R.id.text_badge);
            senderText = (TextView)view.findViewById(R.id.text_sender);
        }
    }
}
