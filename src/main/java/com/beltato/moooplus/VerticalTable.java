/*
 * Scrolling grid of fixed-size cells placed by margins inside one FrameLayout. It creates views
 * only for rows that intersect the viewport, asking the delegate to fill each cell. Cells that
 * scroll out of view are removed, stacked and handed back to the delegate for reuse. rebuild must
 * run after columns, itemCount, item sizes and the delegate are set, and after the view has been
 * measured, because margins come from getWidth. onScrollChanged relies on the content, maps and
 * stack that rebuild creates.
 */
package com.beltato.moooplus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Space;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Stack;

public class VerticalTable extends ScrollView {

    /**
     * Must be nonzero; getXMargin and the row count divide by it.
     */
    public int columns;
    public int itemCount;
    public int itemHeight;
    public int itemWidth;
    /**
     * Held weakly, so the table does not keep its provider alive.
     */
    public WeakReference<ViewProvider> delegate;
    Hashtable<Integer, View> visibleViews;
    Stack<View> recycledViews;
    private FrameLayout content;

    public VerticalTable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Pops the most recently recycled view, if any, and passes it to the provider to refill.
     * Without a delegate, that recycled view or null is returned unchanged.
     */
    View obtainView(int index) {
        View convertView = null;
        if (recycledViews.size() > 0) {
            convertView = recycledViews.pop();
        }
        if (delegate != null) {
            convertView = delegate.get().provideView(index, convertView, content);
        }
        return convertView;
    }



    public void rebuild() {

        try {

            removeAllViews();

            recycledViews = new Stack<>();
            visibleViews = new Hashtable<Integer, View>();

            content = new FrameLayout(getContext());
            addView(content);

            // add spacer
            Space spacer = new Space(getContext());
            content.addView(spacer);
            FrameLayout.LayoutParams spacerParams = (FrameLayout.LayoutParams) spacer.getLayoutParams();
            // Rows are ceil(itemCount / columns): 7 items in 3 columns give 3 rows. The spacer
            // starts below the last row and is one margin tall, so the scroll extent covers the
            // whole grid plus bottom padding.
            spacerParams.topMargin = (getXMargin() + itemHeight) * (int) Math.ceil((itemCount * 1.0) / columns);
            spacerParams.height = getXMargin();
            spacerParams.width = FrameLayout.LayoutParams.MATCH_PARENT;


            // setup content parent size
            FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) content.getLayoutParams();
            // The content height ends exactly at the spacer's bottom edge.
            contentParams.height = spacerParams.topMargin + spacerParams.height;
            contentParams.width = FrameLayout.LayoutParams.MATCH_PARENT;

            for (int i = 0; i < itemCount; i++) {
                int c = i % columns;
                int r = i / columns;

                int top = getXMargin() + (getXMargin() + itemHeight) * r;
                // Rows entirely above the scroll offset are skipped. The first row starting at or
                // below the viewport's bottom ends the loop, because every later index lies at
                // least as low.
                if (top + itemHeight <= getScrollY()) {
                    continue;
                }
                if (top >= getHeight() + getScrollY()) {
                    break;
                }

                View convertView = obtainView(i);

                content.addView(convertView);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) convertView.getLayoutParams();
                // Width 1000, itemWidth 300 and 3 columns give a margin of (1000-900)/4 = 25, so
                // column 1 starts at 25 + 325 = 350.
                params.leftMargin = getXMargin() + (itemWidth + getXMargin()) * c;
                params.topMargin = top;
                params.width = itemWidth;
                params.height = itemHeight;

                visibleViews.put(i, convertView);
            }

            requestLayout();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void clearViews() {
        if(content != null)
            content.removeAllViews();
    }

    int getXMargin() {
        // Integer division splits the leftover width into columns + 1 equal gaps. If the cells are
        // wider than the view, the margin turns negative.
        return (getWidth() - itemWidth * columns) / (columns + 1);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);

        // Every item is checked on each scroll event, so the cost grows with itemCount rather than
        // with the number of visible rows.
        for (int i = 0; i < itemCount; i++) {
            int c = i % columns;
            int r = i / columns;

            int top = getXMargin() + (getXMargin() + itemHeight) * r;
            // A cell is in range when its bottom is below the scroll offset and its top is above
            // the viewport's bottom edge.
            boolean inRange = top + itemHeight > y;
            if (top >= getHeight() + y) {
                inRange = false;
            }

            // Views leaving the viewport are detached and pushed for reuse; their layout
            // parameters are set again when they are re-added.
            if (visibleViews.containsKey(i) && !inRange) {
                View view = visibleViews.get(i);
                content.removeView(visibleViews.get(i));
                visibleViews.remove(i);

                recycledViews.add(view);

                continue;
            }

            // in range, but not added yet
            if (!visibleViews.containsKey(i) && inRange) {
                View convertView = obtainView(i);
                content.addView(convertView);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) convertView.getLayoutParams();
                params.leftMargin = getXMargin() + (itemWidth + getXMargin()) * c;
                params.topMargin = top;
                params.width = itemWidth;
                params.height = itemHeight;

                visibleViews.put(i, convertView);
            }
        }


    }

    public void setDelegate(ViewProvider viewProvider) {
        delegate = new WeakReference<>(viewProvider);
    }

    public interface ViewProvider {
        View provideView(int index, View view, ViewGroup parent);
    }
}
