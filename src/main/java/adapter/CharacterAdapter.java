/*
 * Lists ImageItem characters in RecyclerView rows, each pairing the character's name and image
 * with an actor name and photo. Row taps report the bound position to an optional listener. The
 * actor photo is chosen in layers during bindHolder: first a default drawable, then the photo file
 * stored for the item in the current ProjectManager project if that file exists, then the image of
 * a Session member whose username matches the item. Both ProjectManager.getCurrent() and
 * Session.getInstance() are read at bind time.
 */
package adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.project.ProjectManager;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.ImageItem;
import com.beltato.moooplus.Session;

import portfolio.Member;

import java.io.File;
import java.util.List;

public class CharacterAdapter extends RecyclerView.Adapter<CharacterAdapter.CharacterHolder> {
    /**
     * May be null. It is read at tap time, so a listener set after rows were bound still receives
     * clicks.
     */
    public OnCharacterClickListener listener;

    private List<ImageItem> characters;

    public CharacterAdapter(List<ImageItem> characters) {
        this.characters = characters;
    }

    @Override
    public int getItemCount() {
        return characters.size();
    }

    @Override
    public CharacterAdapter.CharacterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(CharacterAdapter.CharacterHolder holder, int position) {
        bindHolder(holder, position);
    }

    public CharacterHolder inflateHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.row_character, parent, false);
        return new CharacterHolder(v);
    }

    public void bindHolder(final CharacterHolder holder, final int position) {
        ImageItem item = characters.get(position);
        holder.characterName.setText(item.name);
        // The character bitmap is loaded synchronously while the row is being bound.
        holder.characterImage.setImageBitmap(item.loadBitmap());

        // A null fullName shows the placeholder string resource in place of a name.
        if (item.fullName == null)
            holder.actorName.setText(R.string.your_name);
        else
            holder.actorName.setText(item.fullName);

        // ProjectManager.getCurrent() must return a project here, because its result is used
        // directly.
        String path = AppUtils.getStoragePath(ProjectManager.getCurrent().getPhotoPath(item));
        // The default goes in first so that a recycled row whose photo file is missing does not
        // keep the previous row's photo.
        holder.actorImage.setImageResource(R.drawable.default_photo);
        if (new File(path).exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            holder.actorImage.setImageBitmap(bitmap);
        }

        // A matching session member overrides the file photo. With no username or no match, the
        // earlier choice stays.
        if (item.username != null) {
            Member user = Session.getInstance().findUserByUsername(item.username);
            if (user != null)
                user.showOn(holder.actorImage);
        }

        // A new listener is made on each bind and captures the position passed to this bind.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCharacterClick(position);
            }
        });
    }

    public static class CharacterHolder extends RecyclerView.ViewHolder {
        View root;
        TextView characterName, actorName;
        ImageView characterImage, actorImage;

        CharacterHolder(ViewGroup view) {
            super(view);
            root = view;
            actorName = (TextView)view.findViewById(R.id.text_actor);
            actorImage = (ImageView)view.findViewById(R.id.image_actor);
            characterName = (TextView)view.findViewById(R.id.text_character);
            characterImage = (ImageView)view.findViewById(R.id.image_character);
        }

        public View getRoot() {
            return root;
        }
    }

    /**
     * Receives the position the tapped row had when it was bound.
     */
    public interface OnCharacterClickListener {
        void onCharacterClick(int position);
    }
}
