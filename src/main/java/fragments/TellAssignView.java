/*
 * Lets the user pick members of one of the session's groups and posts their usernames to the
 * project's assign endpoint on the server. After inflation, a spinner lists the group names.
 * Choosing a group stores it in selectedClass and queues populateUsers, which rebuilds one row per
 * member: a check button plus a label. Row 0 is a toggle for every row, and onButtonClick keeps it
 * in step with the member rows. The send button collects the checked members and posts them in a
 * background task, then hides the view and reports the outcome in a dialog; projectId is read at
 * that point, so it must already be set.
 */
package fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.FontedButton;
import com.beltato.moooplus.FontedTextView;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.Session;

import java.util.ArrayList;

import org.json.JSONArray;

public class TellAssignView extends FrameLayout {

    public TellAssignView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    void init(){

    }

    int projectId;

    Spinner classSpinner;
    ScrollView userScroll;
    RelativeLayout contentLayout;
    
    ArrayList<portfolio.Member> users;
    ArrayList<Button> selectButtons;

    /**
     * The button and the label of a row carry the same integer tag, so tapping either one toggles
     * that row's button. For example, with three members (rows 0 to 3) where rows 1 and 3 are
     * checked, tapping row 2 checks it and then leaves row 0 checked.
     */
    void onButtonClick(View v){

        int index = (Integer)v.getTag();

        Button button = selectButtons.get(index);
        button.setSelected(!button.isSelected());
        button.setText(button.isSelected() ? "✓" : "");

        if(index != 0){
            // "Select ALL" stays checked only while every entry is checked
            selectButtons.get(0).setSelected(true);
            selectButtons.get(0).setText("✓");
            for(Button b : selectButtons){
                if(b.isSelected()) continue;
                selectButtons.get(0).setSelected(false);
                selectButtons.get(0).setText("");
                return;
            }

        } else{
            // Copies row 0's new state to every row, row 0 included, so one tap checks or clears
            // the whole list.
            for(Button b : selectButtons){
                b.setSelected(button.isSelected());
                b.setText(b.isSelected() ? "✓" : "");
            }
        }

    }

    public void show(){
        setVisibility(VISIBLE);
        // Selects the first group again each time the picker is shown.
        classSpinner.setSelection(0);
    }

    public void hide(){
        setVisibility(GONE);
    }

    portfolio.Team selectedClass;

    /**
     * Rebuilds users and selectButtons together, so users.get(i) always pairs with
     * selectButtons.get(i + 1). The current user is skipped by reference identity. A group that
     * holds no one else leaves the layout empty, with no "Select ALL" row either.
     */
    void populateUsers(){

        contentLayout.removeAllViews();
        users = new ArrayList<portfolio.Member>();
        selectButtons = new ArrayList<Button>();

        for(portfolio.Member u : selectedClass.members){
            if(u == Session.getInstance().currentUser) continue;
            users.add(u);
        }

        if(users.size() == 0) return;

        // Each row is 40 px tall and the next row starts 60 px lower, so the rows sit at 20, 80,
        // 140, and so on. The sizes are raw pixels, not dp.
        int top = 20;

        // row 0 is "Select ALL", the following rows are the members
        for(int i = 0; i < users.size()+1; i++){

            Button button = new FontedButton(getContext());
            contentLayout.addView(button);
            button.setPadding(0, 0, 0, 0);
            button.setBackgroundResource(R.drawable.border_black_white_1dp);
            button.setTag(i);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onButtonClick(view);
                }
            });
            // The cast only works because addView has already given the button the parent
            // RelativeLayout's params, which extend MarginLayoutParams. Reading the params before
            // addView would give null.
            ViewGroup.MarginLayoutParams buttonParams = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
            buttonParams.width = 40;
            buttonParams.height = 40;
            buttonParams.leftMargin = 10;
            buttonParams.topMargin = top;
            button.setText("");
            button.setTextColor(Color.BLACK);
            button.setTextSize(20);
            selectButtons.add(button);

            TextView textView = new FontedTextView(getContext());
            contentLayout.addView(textView);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
            params.leftMargin = 60;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = 40;
            params.topMargin = top;
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(20);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setText(i == 0 ? "Select ALL" : users.get(i-1).fullName);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onButtonClick(view);
                }
            });
            textView.setTag(i);

            top += 60;

        }

    }

    /**
     * Skips index 0 of selectButtons because that is the "Select ALL" row. If nothing is checked,
     * an empty JSON array is still sent.
     */
    void assign(){

        JSONArray array = new JSONArray();

        for(int i = 0; i < users.size(); i++){
            boolean isSelected = selectButtons.get(i+1).isSelected();
            if(!isSelected) continue;
            array.put(users.get(i).username);
        }

        new AsyncTask<String, Object, String>(){

            @Override
            protected String doInBackground(String... strings) {
                try {
                    // strings[0] is the JSON body and strings[1] is the project id, matching the
                    // order of the array passed to execute. Any exception becomes a null result.
                    String link = AppUtils.serverUrl+"/api/v3/projects/" + strings[1] + "/assign";
                    return Network.post(link, strings[0], Session.buildAuthHeaders());
                }catch (Exception e){
                    e.printStackTrace();
                    return null;
                }
                }

            @Override
            protected void onPostExecute(String result) {
                // The picker is hidden whether or not the request succeeded; a null reply (a
                // network or server error) gets the error dialog.
                TellAssignView.this.setVisibility(GONE);
                new AlertDialog.Builder(getContext())
                        .setTitle(result != null ? R.string.success : R.string.error)
                        .setMessage(result != null ? "Your story has been assigned to the members." : "Your story could not be assigned.")
                        .setPositiveButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            }

        }.execute(new String[]{array.toString(), Integer.toString(projectId)});




    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Names are added in the same order as the session's groups, so a spinner position can
        // index groups directly in onItemSelected.
        ArrayList<String> classNames = new ArrayList<String>();
        for(portfolio.Team sc : Session.getInstance().groups){
            classNames.add(sc.name);
        }

        userScroll = (ScrollView)findViewById(R.id.actorpicker_scroll_user);

        contentLayout = (RelativeLayout)findViewById(R.id.actorpicker_layout_content);

        classSpinner = (Spinner)findViewById(R.id.actorpicker_spinner_class);
        classSpinner.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_class, classNames);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        classSpinner.setAdapter(spinnerAdapter);
        classSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                //Lớp học đã được chọn
                Log.d("ASS", "Selected "+ (index));
                selectedClass =  Session.getInstance().groups.get(index);

                // Posting to the scroll view's queue runs the rebuild later on the UI thread, not
                // inside the selection callback.
                userScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        populateUsers();
                    }
                });

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        findViewById(R.id.actorpicker_button_others).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                assign();
            }
        });

        // Selects the first group when the view is first inflated.
        classSpinner.setSelection(0);

    }

}
