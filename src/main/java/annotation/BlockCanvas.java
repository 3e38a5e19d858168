/*
 * A FrameLayout of Block annotations that the user edits with gestures: a tap adds or toggles a
 * block, a one-finger drag moves one, and a two-finger pinch resizes one. Two static flags gate
 * touch handling and adding for every canvas. Every child is cast to Block, so only Block views
 * may be added. Blocks are saved to and loaded from JSON under storageKey relative to the
 * rectangle set by updateContentLayout, so that must run before loading or saving. Most edits act
 * on the first focused block and then save. The TellFragment delegate, held weakly, supplies and
 * receives the current colour and must be set before any block is added or focused.
 */
package annotation;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.beltato.moooplus.AppUtils;

import upload.VideoUploader;

import fragments.TellFragment;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlockCanvas extends FrameLayout {
    /**
     * get() is used without a null check in addBlock and setFocus, so the fragment must still be
     * alive when they run.
     */
    WeakReference<TellFragment> delegate;
    /**
     * The same key is read through readStorageText, written through writeTextToPath and passed to
     * VideoUploader.markChanged.
     */
    public String storageKey;

    public static boolean touchEnabled;
    public static boolean addingEnabled;

    GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector;
    /**
     * Highest pointer count seen in the current touch, reset when the last finger lifts.
     */
    int maxPointers;
    /**
     * The content rectangle in view coordinates. Both stay null until updateContentLayout runs.
     */
    PointF contentSize, contentOrigin;

    public BlockCanvas(Context context) {
        super(context);
        initView();
    }

    void initView() {
        setFocusable(true);
        setFocusableInTouchMode(true);

        gestureDetector = new GestureDetector(getContext(), new GestureListener());
        // With long press off, a press that is held and then dragged still arrives as a scroll.
        gestureDetector.setIsLongpressEnabled(false);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    void addBlock(float x, float y) {
        Log.d("ASS", "Add block at " + x + ", " + y);

        Block block = new Block(getContext());
        addView(block);
        // getHeight()/4 is integer division. For example, a height of 770 gives h = 192 and w =
        // 256, and the block is centred on the tap.
        float h = getHeight()/4;
        float w = h*4/3;
        block.setBounds((int) (x-w/2), (int) (y-h/2), w, h);
        block.setDelegate(this);
        // A new block takes the fragment's current colour and receives focus.
        block.setBackColor(delegate.get().getColor());
        block.focus();
    }

    /**
     * Later children draw on top, and the loop keeps the last match, so the topmost of several
     * overlapping blocks wins.
     */
    Block findBlockAt(float x, float y) {
        Block result = null;
        for (int i = 0; i < getChildCount(); i++) {
            Block block = (Block)getChildAt(i);
            Rect rect = new Rect(block.getLeft(), block.getTop(), block.getRight(), block.getBottom());
            if (rect.contains((int)x, (int)y))
                result = block;
        }
        return result;
    }

    public void loadBlocks() {
        // Posted, so the work runs later on the view's message queue rather than inside the
        // caller.
        post(new Runnable() {
            @Override
            public void run() {
                Log.d("ASS", "Load blocks");
                // Existing blocks are removed first, so loading replaces the contents. Null text
                // leaves the canvas empty.
                removeAllViews();
                try {
                    String text = AppUtils.readStorageText(storageKey);
                    Log.d("ASS", "Loading = " + text);
                    if (text == null)
                        return;
                    JSONObject json = new JSONObject(text);
                    JSONArray items = json.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        json = items.getJSONObject(i);
                        Block block = new Block(getContext());
                        addView(block);
                        // Text size scales from 20 at a height of 768. For example, a height of
                        // 384 gives 10.
                        float textSize = 20 * getHeight()/768.0F;
                        block.setTextSize(textSize);
                        // A block whose load returns false is removed and skipped. An exception
                        // ends the loop, and blocks loaded before it stay.
                        if (!block.load(json, contentOrigin, contentSize)) {
                            removeView(block);
                            continue;
                        }
                        block.setDelegate(BlockCanvas.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void saveBlocks() {
        Log.d("ASS", "Save blocks");
        JSONObject result = new JSONObject();
        try {
            JSONArray items = new JSONArray();
            for (int i = 0; i < getChildCount(); i++) {
                Block block = (Block)getChildAt(i);
                items.put(block.toJson(contentOrigin, contentSize));
            }
            result.put("items", items);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure an empty object with no "items" is written, and loadBlocks then reads
            // nothing from it.
            result = new JSONObject();
        }

        Log.d("ASS", "Saving " + result.toString());
        AppUtils.writeTextToPath(result.toString(), storageKey);
        VideoUploader.markChanged(storageKey);
    }

    public void updateContentLayout(float contentWidth, float contentHeight) {
        // Fits the content inside the view while keeping its shape. For example, view 1000x600 and
        // content 1600x900 give scale 0.625, size 1000x562.5 and origin (0, 18.75).
        float scaleX = getWidth()/contentWidth;
        float scaleY = getHeight()/contentHeight;
        float scale = Math.min(scaleX, scaleY);
        contentWidth *= scale;
        contentHeight *= scale;
        float x = (getWidth()-contentWidth)/2;
        float y = (getHeight()-contentHeight)/2;
        contentSize = new PointF(contentWidth, contentHeight);
        contentOrigin = new PointF(x, y);

        Log.d("ASS", "Content size = " + contentSize.toString());
        Log.d("ASS", "Content origin = " + contentOrigin.toString());
    }

    /**
     * Removes the first focused block, focuses the last remaining child if there is one, and saves
     * even when no block was focused.
     */
    public void removeFocusedBlock() {
        for (int i = 0; i < getChildCount(); i++) {
            Block block = (Block)getChildAt(i);
            if (block.focused) {
                removeView(block);
                if (getChildCount() > 0) {
                    Block last = (Block)getChildAt(getChildCount()-1);
                    setFocus(last);
                }
                break;
            }
        }
        saveBlocks();
    }

    public void finishFocusedBlock() {
        for (int i = 0; i < getChildCount(); i++) {
            Block block = (Block)getChildAt(i);
            if (block.focused) {
                block.finishEditing();
                break;
            }
        }
        saveBlocks();
    }

    public void refreshBlocks() {
        for (int i = 0; i < getChildCount(); i++) {
            Block block = (Block)getChildAt(i);
            block.refresh();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when touch is disabled leaves the event unconsumed.
        if (!touchEnabled) return false;
        // Gestures are only fed while the pointer count equals the highest seen in this touch
        maxPointers = Math.max(maxPointers, event.getPointerCount());
        // For example, after a pinch one finger lifts and the count drops to 1, below the maximum
        // of 2, so that finger makes no drag or tap until every finger is up.
        if (event.getPointerCount() == maxPointers) {
            if (event.getPointerCount() == 1)
                gestureDetector.onTouchEvent(event);
            else if (event.getPointerCount() == 2)
                scaleDetector.onTouchEvent(event);
        }
        // ACTION_UP comes only when the last finger lifts, so every completed touch saves.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            maxPointers = 0;
            saveBlocks();
        }
        return true;
    }

    public void setBackColor(int color) {
        for (int i = 0; i < getChildCount(); i++) {
            Block block = (Block)getChildAt(i);
            if (block.focused) {
                block.setBackColor(color);
                break;
            }
        }
        saveBlocks();
    }

    public void setDelegate(TellFragment delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    void setFocus(Block block) {
        block.focus();
        // Sends the block's colour to the fragment so the fragment's colour matches the focused
        // block.
        delegate.get().setColor(block.color);
    }

    public void setForeColor(int color) {
        for (int i = 0; i < getChildCount(); i++) {
            Block block = (Block)getChildAt(i);
            if (block.focused) {
                block.setForeColor(color);
                break;
            }
        }
        saveBlocks();
    }

    public void setRelativeTextSize(float size) {
        for (int i = 0; i < getChildCount(); i++) {
            Block block = (Block)getChildAt(i);
            if (block.focused) {
                block.setRelativeTextSize(size);
                break;
            }
        }
        saveBlocks();
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        Block pressedBlock;

        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("Gesture", "Down at " + e.getX() + ", " + e.getY());
            // Records the block under the finger so a following scroll knows what to move.
            pressedBlock = findBlockAt(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e2.getAction() == MotionEvent.ACTION_MOVE) {
                Log.d("Gesture", "Dx = " + distanceX + ", Dy = " + distanceY);
                if (pressedBlock != null) {
                    // GestureDetector reports distance as previous minus current position, so it
                    // is negated to move with the finger. A drag that starts on empty space moves
                    // nothing.
                    pressedBlock.move(-distanceX, -distanceY);
                    setFocus(pressedBlock);
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A tap on a block toggles it. A tap on empty space adds and saves a block only when
            // addingEnabled is set.
            Block block = findBlockAt(e.getX(), e.getY());
            if (block != null)
                block.toggle();
            else if (addingEnabled) {
                addBlock(e.getX(), e.getY());
                saveBlocks();
            }
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        Block block;
        float focusX, focusY;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (block != null) {
                float scaleX = 1;
                float scaleY = 1;
                // Only the axis with the wider finger span is scaled. For example, spans of 300
                // and 100 with factor 1.2 give scaleX 1.2 and scaleY 1.
                if (detector.getCurrentSpanX() > detector.getCurrentSpanY())
                    scaleX = detector.getScaleFactor();
                else
                    scaleY = detector.getScaleFactor();
                block.scale(focusX, focusY, scaleX, scaleY);
                Log.d("Gesture", "Scale = " + scaleX + ", " + scaleY);
                setFocus(block);
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The block and focus point are fixed when the pinch begins and reused for every scale
            // step.
            block = findBlockAt(detector.getFocusX(), detector.getFocusY());
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Saves once when the pinch ends, in addition to the save on the final ACTION_UP.
            saveBlocks();
        }
    }
}
