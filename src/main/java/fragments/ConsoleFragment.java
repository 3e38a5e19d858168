/*
 * Shows two tappable labels. Each one is bound to an action string read from the current user's
 * session details, under "class_management" and "story_management". A tap reports that action and
 * the label's text to the host activity through ActionListener. The host is picked up in onAttach
 * and dropped in onDetach.
 */
package fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.Session;

import java.lang.ref.WeakReference;

public class ConsoleFragment extends androidx.fragment.app.Fragment {

    /**
     * The host activity implements this to receive a tap: the bound action string, the label text
     * and a color.
     */
    public interface ActionListener {
        void onActionClick(String code, String action, int color);
    }

    /**
     * Held through a WeakReference, so this field alone does not keep the host activity reachable.
     */
    private WeakReference<ActionListener> listener;

    public static ConsoleFragment newInstance() {
        ConsoleFragment fragment = new ConsoleFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_console, container, false);

        TextView cText = view.findViewById(R.id.text_class);
        // optString gives an empty string when the key is absent, so the label is then bound to
        // "".
        bindAction(cText, Session.getInstance().currentUser.details.optString("class_management"));

        TextView sText = view.findViewById(R.id.text_story);
        bindAction(sText, Session.getInstance().currentUser.details.optString("story_management"));
        return view;
    }

    /**
     * The action string is captured by the click handler, so each label keeps the value read when
     * the view was created.
     */
    private void bindAction(TextView textView, String action) {
        // White text while pressed, black otherwise
        ColorStateList stateList = new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_pressed },
                        new int[] {}
                },
                new int[] {
                        Color.WHITE,
                        Color.BLACK
                }
        );
        textView.setTextColor(stateList);
        textView.setClickable(true);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arguments are shifted: the bound action goes in as the code, the label's
                // current text as the action, and the color is always black.
                listener.get().onActionClick(action, textView.getText().toString(), Color.BLACK);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host that implements ActionListener is registered; any other host leaves the
        // field unset.
        if (context instanceof ActionListener) {
            listener = new WeakReference<>((ActionListener) context);
        }
    }
}
