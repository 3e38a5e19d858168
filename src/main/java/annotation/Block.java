package annotation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * One text block of a photo page, a child of BlockCanvas. Its bounds are kept in canvas pixels and
 * stored as fractions of the page's content rectangle, so a layout fits any screen. A tap starts
 * and ends editing of its text; while not editing, touches go to the canvas (move, pinch).
 */
public class Block extends EditText {
    BlockCanvas delegate;
    boolean focused, editing;
    /** The back colour; the canvas pushes it to the colour picker when the block is focused. */
    int color = Color.WHITE;
    int foreColor = Color.BLACK;
    float x, y, w, h;
    float baseSize, relativeSize = 1;

    public Block(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setPadding(8, 8, 8, 8);
        setTextColor(foreColor);
        setEditable(false);
        refresh();
    }

    public void setDelegate(BlockCanvas canvas) {
        delegate = canvas;
        if (baseSize == 0) setTextSize(20 * canvas.getHeight() / 768.0F);
    }

    public void setBounds(int x, int y, float w, float h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        applyBounds();
    }

    void applyBounds() {
        place(this, x, y, w, h);
    }

    /** Places a view at (x, y) with size w x h, in pixels of its parent (which gives margin params). */
    static void place(View view, float x, float y, float w, float h) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.leftMargin = (int) x;
        params.topMargin = (int) y;
        params.width = (int) w;
        params.height = (int) h;
        view.setLayoutParams(params);
    }

    public void move(float dx, float dy) {
        x += dx;
        y += dy;
        applyBounds();
    }

    /** Scales the block about the point (fx, fy) of the canvas. */
    public void scale(float fx, float fy, float sx, float sy) {
        x = fx + (x - fx) * sx;
        y = fy + (y - fy) * sy;
        w *= sx;
        h *= sy;
        applyBounds();
    }

    /** The text size in canvas pixels at relative size 1. */
    @Override
    public void setTextSize(float size) {
        baseSize = size;
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * relativeSize);
    }

    public void setRelativeTextSize(float size) {
        relativeSize = size;
        setTextSize(baseSize);
    }

    public void setBackColor(int color) {
        this.color = color;
        refresh();
    }

    public void setForeColor(int color) {
        foreColor = color;
        setTextColor(color);
    }

    /** Marks this block as the focused one of its canvas. */
    public void focus() {
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            Block other = (Block) parent.getChildAt(i);
            if (other != this && other.focused) {
                other.focused = false;
                other.refresh();
            }
        }
        focused = true;
        refresh();
    }

    /** A tap: focuses the block and starts editing its text, or ends the editing. */
    public void toggle() {
        if (editing) {
            finishEditing();
        } else {
            delegate.setFocus(this);
            editing = true;
            setEditable(true);
            requestFocus();
            setSelection(getText().length());
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this, 0);
        }
    }

    public void finishEditing() {
        if (!editing) return;
        editing = false;
        setEditable(false);
        clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    void setEditable(boolean enable) {
        setFocusable(enable);
        setFocusableInTouchMode(enable);
        setCursorVisible(enable);
    }

    /** Redraws the frame: outlined while focused in text mode; leaving text mode ends editing. */
    public void refresh() {
        if (!BlockCanvas.touchEnabled && editing) {
            finishEditing();
            delegate.saveBlocks();
        }
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        if (focused && BlockCanvas.touchEnabled) background.setStroke(4, Color.YELLOW);
        setBackground(background);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a block being edited takes touches (cursor); otherwise the canvas moves and scales it.
        return editing && super.onTouchEvent(event);
    }

    /** Reads a block saved by toJson; false when it cannot be placed. */
    public boolean load(JSONObject json, PointF origin, PointF size) {
        if (origin == null || size == null) return false;
        try {
            setText(json.optString("text"));
            setBackColor(json.optInt("backColor", Color.WHITE));
            setForeColor(json.optInt("foreColor", Color.BLACK));
            relativeSize = (float) json.optDouble("textSize", 1);
            setTextSize(baseSize);
            setBounds((int) (origin.x + json.getDouble("x") * size.x), (int) (origin.y + json.getDouble("y") * size.y),
                    (float) (json.getDouble("w") * size.x), (float) (json.getDouble("h") * size.y));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The block with its bounds as fractions of the content rectangle. */
    public JSONObject toJson(PointF origin, PointF size) throws Exception {
        JSONObject json = new JSONObject();
        json.put("x", (x - origin.x) / size.x);
        json.put("y", (y - origin.y) / size.y);
        json.put("w", w / size.x);
        json.put("h", h / size.y);
        json.put("text", getText().toString());
        json.put("backColor", color);
        json.put("foreColor", foreColor);
        json.put("textSize", relativeSize);
        return json;
    }
}
