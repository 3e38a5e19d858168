/*
 * Shows one image of a frame sequence as a stamp placed on the screen. update picks the frame from
 * the time alone, using introFrames and then loopFrames, while advance steps one frame per call.
 * Both go through showFrame, which clamps the index and decodes a file only when the path changes.
 * readTag fills the stamp height and the two pins from parsed XML, and layoutStamp turns them into
 * margins and a size on the view.
 */
package layers;

import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.beltato.moooplus.AppUtils;

import org.xml.sax.Attributes;

public class StampLayer extends Layer {

    /**
     * Both pins are fractions. sourcePin is a point within the stamp image and destPin a point on
     * the screen, and layoutStamp places the stamp so that the two meet. Both stay null until a
     * pin tag is read.
     */
    PointF sourcePin, destPin;
    /**
     * Stamp height as a fraction of screen height; the width follows from the image's aspect
     * ratio.
     */
    private float stampHeight;

    public StampLayer() {
    }

    @Override
    public void update(float t) {

        try {
            // The frame comes from the time alone, so seeking backwards works too. For example,
            // frameInterval 0.1 and t 0.95 give nextFrame 9. With 3 intro frames and 4 loop frames
            // that selects loopFrames[(9 - 3) % 4] = loopFrames[2]. An interval of zero keeps the
            // first intro frame.
            if (sequenced && introFrames != null) {
                int nextFrame = frameInterval != 0 ? (int)(t / frameInterval) : 0;
                if (looping) {
                    if (nextFrame >= introFrames.length) {
                        int loopIndex = ((nextFrame - introFrames.length) % loopFrames.length + loopFrames.length) % loopFrames.length; // keep the loop index non-negative
                        frameIndex = loopFrames[loopIndex];
                    } else {
                        frameIndex = introFrames[nextFrame];
                    }
                } else {
                    // Without looping, the sequence holds on its last intro frame once the time
                    // runs past it.
                    frameIndex = nextFrame < introFrames.length ? introFrames[nextFrame] : introFrames[introFrames.length-1];
                }
                showFrame();
            }

            animate(t);
        } catch (Exception e) {
            Log.d("StampLayerErrur", framePaths.get(0)+" LOL");
            e.printStackTrace();
        }
    }

    @Override
    public void reset(int time) {
        lastFrameTime = time;
        introPosition = 0;
        loopPosition = 0;
        inLoop = false;
        frameIndex = 0;

        // Clearing currentPath makes showFrame decode and set the bitmap again, even if frame 0 is
        // already shown.
        currentPath = null;
        showFrame();
    }

    @Override
    public void readTag(String qName, Attributes atts) {
        Log.i("INIT", "StampLayer read tag: " + qName);

        if (currentPath != null) {
            Log.i("INIT", currentPath + " read tag: " + qName);
        }
        super.readTag(qName, atts);

        if (qName.equals("size")) {
            try {
                // A missing or unparsable height is logged and leaves the previous stampHeight.
                stampHeight = Float.parseFloat(atts.getValue("height"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (qName.equals("pin")) {
            // Each coordinate is parsed on its own, so a missing one keeps the 0.5 default.
            sourcePin = new PointF(0.5f, 0.5f);
            try {
                sourcePin.x = Float.parseFloat(atts.getValue("sx"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                sourcePin.y = Float.parseFloat(atts.getValue("sy"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            destPin = new PointF(0.5f, 0.5f);
            try {
                destPin.x = Float.parseFloat(atts.getValue("dx"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                destPin.y = Float.parseFloat(atts.getValue("dy"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Turns the from and to values of dx and dy eases into offsets from the pin. For
            // example, dx 0.4 and an ease from 0.6 to 0.9 leave 0.2 to 0.5. Other properties
            // subtract 0 and stay unchanged. Only eases present when the pin tag is read are
            // shifted.
            if (eases != null) {
                for (Ease ease : eases) {
                    float f = 0;
                    if (ease.property == null)
                        continue;
                    if (ease.property.equalsIgnoreCase("dx")) {
                        f = destPin.x;
                    } else if (ease.property.equalsIgnoreCase("dy")) {
                        f = destPin.y;
                    }
                    ease.from -= f;
                    ease.to -= f;
                }
            }
            Log.d("StampLayerInit", "Done pin");
        }
    }

    @Override
    void showFrame() {
        if (frameIndex < 0)
            frameIndex = 0;
        // An index past the end falls back to the last intro frame, then to the last loop frame,
        // each clamped into framePaths, and otherwise to the last path.
        if (frameIndex >= framePaths.size()) {
            int extended = -1;
            if (introFrames != null && introFrames.length > 0) {
                extended = introFrames[introFrames.length-1];
                extended = AppUtils.clamp(extended, 0, framePaths.size()-1);
            } else if (loopFrames != null && loopFrames.length > 0) {
                extended = loopFrames[loopFrames.length-1];
                extended = AppUtils.clamp(extended, 0, framePaths.size()-1);
            } else {
                extended = framePaths.size()-1;
            }
            frameIndex = extended;
        }

        if (currentPath == null || !currentPath.equals(framePaths.get(frameIndex))) {
            currentPath = framePaths.get(frameIndex);

            bitmap = BitmapFactory.decodeFile(AppUtils.getStoragePath(currentPath));
            if (view != null) {
                view.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    void advance(float t) {
        super.advance(t);
        if (t < frameInterval)
            return;

        lastFrameTime = t;

        int nextIndex = frameIndex;
        // A loop in progress steps and wraps. A finished intro with looping enters the loop at its
        // first frame. An unfinished intro steps forward. Otherwise the last frame holds and
        // nothing is redrawn.
        if (inLoop) {
            loopPosition = (loopPosition + 1) % loopFrames.length;
            nextIndex = loopFrames[loopPosition];
        } else if (looping && introPosition >= introFrames.length - 1) {
            inLoop = true;
            loopPosition = 0;
            nextIndex = loopFrames[loopPosition];
        } else if (introPosition < introFrames.length - 1) {
            introPosition++;
            nextIndex = introFrames[introPosition];
        } else {
            return;
        }
        frameIndex = AppUtils.clamp(nextIndex, 0, framePaths.size() - 1);
        showFrame();
    }

    @Override
    public void tick(float t) {
    }

    @Override
    public void layoutStamp() {
        Log.d("StampLayer", "StampScale = " + stampHeight);

        view.setAlpha(alpha);
        view.setVisibility(View.VISIBLE);

        PointF s = getScreenSize();
        RectF screen = new RectF(0, 0, s.x, s.y);

        float leftM;
        float topM;
        float width;
        float height;

        // Missing or zero-width bounds fall back to pin placement. For example, stampHeight 0.5 on
        // a 1920 by 1080 screen with a 200 by 100 image gives a height of 540 and a width of 1080.
        if (bounds == null || bounds.width() == 0) {
            width = (stampHeight * bitmap.getWidth() / bitmap.getHeight() * ( screen.height() / screen.width() )) * screen.width();
            height = stampHeight * screen.height();

            if (bitmap.getHeight() == 0) { // in case the image has no height
                width = height = 0;
            }
            // Puts the source pin on the destination pin. With dx and sx at 0.5, the example gives
            // 960 - 540 = 420.
            leftM = destPin.x * screen.width() + screen.left * (1) - sourcePin.x * width;
            topM = destPin.y * screen.height() + screen.top * (1) - sourcePin.y * height;
        } else {

            // Explicit bounds are screen fractions used as they are, ignoring the pins and
            // stampHeight.
            leftM = bounds.left * screen.width();
            topM = bounds.top * screen.height();

            width = bounds.width() * screen.width();
            height = bounds.height() * screen.height();
        }

        // Size and place the stamp's image
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.leftMargin = (int) leftM; //left margin
        params.topMargin = (int) topM; //top margin
        params.width = (int) width;
        params.height = (int) height;
    }
}
