/*
 * An ArrayAdapter that keeps the given strings as its items but shows, at each position, the
 * string at the same index in a separate labels list. The collapsed view and the drop-down view
 * each inflate their own layout, whose root must be a TextView, and reuse a recycled view when one
 * is passed in.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class StringListAdapter extends ArrayAdapter<String> {
    private Context context;
    /**
     * labels is read at item positions, so it must be at least as long as items.
     */
    private List<String> items, labels;
    /**
     * dropDownResource is set only through setDropDownViewResource and stays zero until then, so
     * that must be called before any drop-down view is built.
     */
    private int itemResource, dropDownResource;

    public StringListAdapter(Context context, int resource, List<String> items, List<String> labels) {
        super(context, resource, items);
        this.context = context;
        this.itemResource = resource;
        this.items = items;
        this.labels = labels;
    }

    private View getTextView(int position, View item, ViewGroup parent) {
        TextView result;
        if (item == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            result = (TextView) inflater.inflate(itemResource, parent, false);
        } else
            result = (TextView) item;
        // The text comes from labels, not items. For example, items ["en", "fr"] with labels
        // ["English", "French"] show "French" at position 1.
        result.setText(labels.get(position));
        return result;
    }

    @Override
    public View getDropDownView(int position, View item, ViewGroup parent) {
        TextView result;
        if (item == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            result = (TextView)inflater.inflate(dropDownResource, parent, false);
        } else
            result = (TextView)item;
        result.setText(labels.get(position));
        return result;
    }

    @Override
    public View getView(int position, View item, ViewGroup parent) {
        return getTextView(position, item, parent);
    }

    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
        // A copy is kept here because getDropDownView is overridden and inflates this layout
        // itself.
        dropDownResource = resource;
    }
}
