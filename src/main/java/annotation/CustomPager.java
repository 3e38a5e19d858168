/*
 * Swipe paging that the owner can switch off with setTouchEnabled; while it is off, the pager
 * neither intercepts nor handles touches, so they stay with its children.
 */
package annotation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** A ViewPager whose swiping can be turned off; pages still change through setCurrentItem. */
public class CustomPager extends ViewPager {
    boolean touchEnabled = true;

    public CustomPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture to the child views; with touchEnabled true, the
        // ViewPager's normal drag detection runs.
        return touchEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled && super.onTouchEvent(event);
    }
}
