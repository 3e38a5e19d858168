/*
 * Counts down from 3 to 0 in a label, one step per second, and then tells the host through
 * CountdownListener. The current number lives only in the label's text, which countDown parses,
 * decrements and writes back on each step. onResume resets the label and schedules the first step;
 * onPause drops every pending step. The label is found in onCreateView, which runs before
 * onResume.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltato.mooo.android.R;

import java.lang.ref.WeakReference;

public class CountdownFragment extends androidx.fragment.app.Fragment {

    public interface CountdownListener {
        void onCountdownFinished();
    }

    /**
     * Holds the count as text; countDown relies on it always containing a plain integer.
     */
    TextView secondsLabel;

    private WeakReference<CountdownListener> listener;

    /**
     * A Handler built without a Looper argument binds to the thread that constructs the fragment,
     * and every scheduled step runs there.
     */
    private final Handler handler = new Handler();

    public static CountdownFragment newInstance() {
        return new CountdownFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting the text restarts the count from the top: 3, then 2, 1 and 0 at one-second
        // intervals.
        secondsLabel.setText("3");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                countDown();
            }
        }, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The count stops while paused; onResume starts it again at 3.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_countdown, container, false);
        secondsLabel = view.findViewById(R.id.countdown_label_second);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CountdownListener) {
            listener = new WeakReference<>((CountdownListener) context);
        }
    }

    /**
     * Each step schedules the next one only while the number is above zero. For example, "2"
     * becomes 1 and a new step is posted; "1" becomes 0 and the listener is called. At 0 nothing
     * more is posted. The listener is skipped if it was never set or the host is gone.
     */
    private void countDown() {
        int n = Integer.parseInt(secondsLabel.getText().toString());
        --n;
        secondsLabel.setText(String.valueOf(n));
        if (n == 0) {
            if (listener != null && listener.get() != null) {
                listener.get().onCountdownFinished();
            }
        } else {
            handler.postDelayed(new Runnable() {
                                          @Override
                                          public void run() {
                                              countDown();
                                          }
            }, 1000);
        }
    }

}
