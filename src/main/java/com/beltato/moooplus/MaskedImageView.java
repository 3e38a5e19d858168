/*
 * Draws the view's drawable scaled to cover the view, centred and cropped. It then cuts it to the
 * alpha of one fixed drawable resource, which is stretched to the view's bounds. The work happens
 * on an offscreen ARGB buffer with a DST_IN transfer mode, and the buffer is then drawn in one
 * step. Without a drawable, the view draws normally.
 */
package com.beltato.moooplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.beltato.mooo.android.R;

public class MaskedImageView extends androidx.appcompat.widget.AppCompatImageView {
    private Paint paint;
    private Bitmap mask;

    public MaskedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(false);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // The mask is decoded once per view and reused for every draw.
        mask = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.teach_button_add);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Drawable drawable = null;

        try {
            drawable = getDrawable();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (drawable != null) {

            // A new buffer is allocated on every draw. The view must have a nonzero width and
            // height here, or createBitmap throws.
            Bitmap buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas bufferCanvas = new Canvas(buffer);

            // The drawable must be a BitmapDrawable; any other type throws ClassCastException at
            // this cast.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

            Bitmap original = bitmapDrawable.getBitmap();
            int bWidth = original.getWidth();
            int bHeight = original.getHeight();
            int width = getWidth();
            int height = getHeight();
            int targetWidth, targetHeight;
            // Wide bitmaps match the view's height and tall or square ones match its width. A
            // 400×200 bitmap in a 100×100 view becomes 200×100 with left = -50, so the side
            // overflow is cropped evenly.
            if (bWidth > bHeight) {
                targetWidth = bWidth * height / bHeight;
                targetHeight = height;
            } else {
                targetHeight = bHeight * width / bWidth;
                targetWidth = width;
            }

            int left = (width - targetWidth) / 2;
            int top = (height - targetHeight) / 2;
            drawable.setBounds(left, top, left + targetWidth, top + targetHeight);
            drawable.draw(bufferCanvas);

            // reset() also clears anti-aliasing and the transfer mode set in initPaint, so the
            // mode is applied again before masking.
            paint.reset();
            paint.setFilterBitmap(false);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            // DST_IN keeps buffer pixels only where the mask is opaque, scaling their alpha by the
            // mask's alpha.
            bufferCanvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight()),
                    new Rect(0, 0, getWidth(), getHeight()), paint);

            paint.setXfermode(null);
            canvas.drawBitmap(buffer, 0, 0, null);
        } else {
            super.onDraw(canvas);
        }
    }
}
