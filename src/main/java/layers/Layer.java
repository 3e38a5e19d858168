/*
 * Turns a layer's scene-file tags into frame paths, sequence lists, fractional bounds, alpha and
 * eases, then drives one ImageView with them. attach creates the view and records the container
 * size, and getScreenSize turns that into the pixel scale that layoutStamp and animate multiply
 * every fraction by. attach must run before reset, layoutStamp or animate, since each of them uses
 * the view. update and tick only forward to animate and advance.
 */
package layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.beltato.moooplus.AppUtils;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * One image layer of a scene, configured from the scene file's tags through readTag: its frames
 * (storage paths), an optional frame sequence, its bounds as fractions of the screen, its alpha and
 * its eases. update(t) shows the animated values for time t in seconds.
 */
public class Layer {

    /** A property that moves from one value to another between two times in seconds. */
    public static class Ease {
        public String property;
        public float from, to;
        public float start, end;
    }

    /**
     * These are filled only by a sequence tag; looping is true exactly when the loop list has at
     * least one entry.
     */
    boolean sequenced, looping, inLoop;
    int[] introFrames, loopFrames;
    float frameInterval;
    float lastFrameTime;
    int introPosition, loopPosition;
    public int frameIndex;
    List<String> framePaths = new ArrayList<>();
    String currentPath;
    public Bitmap bitmap;
    public ImageView view;
    float alpha = 1;
    /**
     * Fractions of the screen, not pixels; stays null until a bounds tag is read, and layoutStamp
     * needs it set.
     */
    RectF bounds;
    List<Ease> eases;
    /**
     * Starts empty, so every fraction scales to zero pixels until attach records the container.
     */
    private RectF screen = new RectF();

    public void attach(Context context, RectF containerRect) {
        screen = new RectF(containerRect);
        if (view == null) {
            view = new ImageView(context);
            view.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        view.setAlpha(alpha);
    }

    public PointF getScreenSize() {
        return new PointF(screen.width(), screen.height());
    }

    /** Tags: frame path, sequence intro/loop/interval, bounds x/y/w/h, alpha value, ease property/from/to/start/end. */
    public void readTag(String qName, Attributes atts) {
        if (qName.equals("frame")) {
            framePaths.add(atts.getValue("path"));
        } else if (qName.equals("sequence")) {
            sequenced = true;
            // For example intro="0, 1,2" gives [0, 1, 2]; a missing attribute gives an empty list.
            introFrames = parseFrames(atts.getValue("intro"));
            loopFrames = parseFrames(atts.getValue("loop"));
            looping = loopFrames.length > 0;
            frameInterval = parseFloat(atts.getValue("interval"), 0);
        } else if (qName.equals("bounds")) {
            float x = parseFloat(atts.getValue("x"), 0);
            float y = parseFloat(atts.getValue("y"), 0);
            // x=0.1 with w=0.5 gives left 0.1 and right 0.6; the same holds for y and h.
            bounds = new RectF(x, y, x + parseFloat(atts.getValue("w"), 0), y + parseFloat(atts.getValue("h"), 0));
        } else if (qName.equals("alpha")) {
            alpha = parseFloat(atts.getValue("value"), 1);
        } else if (qName.equals("ease")) {
            Ease ease = new Ease();
            ease.property = atts.getValue("property");
            ease.from = parseFloat(atts.getValue("from"), 0);
            ease.to = parseFloat(atts.getValue("to"), 0);
            ease.start = parseFloat(atts.getValue("start"), 0);
            ease.end = parseFloat(atts.getValue("end"), 0);
            if (eases == null)
                eases = new ArrayList<>();
            eases.add(ease);
        }
    }

    public void update(float t) {
        animate(t);
    }

    /** Shows the first frame. */
    public void reset(int time) {
        frameIndex = 0;
        showFrame();
    }

    void showFrame() {
        // Throws if frameIndex is outside framePaths, so at least one frame tag must have been
        // read before reset.
        currentPath = framePaths.get(frameIndex);
        bitmap = BitmapFactory.decodeFile(AppUtils.getStoragePath(currentPath));
        view.setImageBitmap(bitmap);
    }

    void advance(float t) {
    }

    public void tick(float t) {
        advance(t);
    }

    /** Places the view by bounds (fractions of the screen). */
    public void layoutStamp() {
        PointF s = getScreenSize();
        // The cast needs the view to already sit in a FrameLayout with its params assigned.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // On a 1000 px wide screen, left 0.1 and width 0.5 give a 100 px margin and a 500 px
        // width.
        params.leftMargin = (int) (bounds.left * s.x);
        params.topMargin = (int) (bounds.top * s.y);
        params.width = (int) (bounds.width() * s.x);
        params.height = (int) (bounds.height() * s.y);
        view.setLayoutParams(params);
    }

    /** Applies the eases for time t: dx/dy move by that fraction of the screen. */
    public void animate(float t) {
        if (eases == null)
            return;
        PointF s = getScreenSize();
        for (Ease ease : eases) {
            // Share of the way through the ease: with start 1 and end 3, t=2 gives 0.5. When end
            // is not after start, the value jumps from 0 to 1 at start.
            float f = ease.end <= ease.start ? (t >= ease.start ? 1 : 0) : (t - ease.start) / (ease.end - ease.start);
            f = Math.max(0, Math.min(1, f));
            float value = ease.from + (ease.to - ease.from) * f;
            // Values are screen fractions: 0.1 on a 1080 px wide screen shifts the view 108 px.
            // Other property names are ignored.
            if (ease.property.equalsIgnoreCase("dx"))
                view.setTranslationX(value * s.x);
            else if (ease.property.equalsIgnoreCase("dy"))
                view.setTranslationY(value * s.y);
        }
    }

    static int[] parseFrames(String list) {
        if (list == null || list.trim().isEmpty())
            return new int[0];
        String[] parts = list.split(",");
        int[] frames = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
            frames[i] = Integer.parseInt(parts[i].trim());
        return frames;
    }

    static float parseFloat(String value, float fallback) {
        try {
            // A missing attribute arrives as null and, like unparsable text, gives the fallback.
            return Float.parseFloat(value);
        } catch (Exception e) {
            return fallback;
        }
    }
}
