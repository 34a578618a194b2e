/*
 * Extends GridView to report to a listener after every layout pass and every window focus change.
 * A flag tells the listener which of the two triggered the call.
 */
package com.ixrenia.colors;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ColorGridView extends GridView {
    private GridReadyListener mListener;

    public ColorGridView(Context context) {
        super(context, null);
    }

    public ColorGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be set before the first layout or focus change, since both callbacks call mListener
     * without a null check.
     */
    public void setGridReadyListener(GridReadyListener listener) {
        mListener = listener;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mListener.onGridUpdated(true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mListener.onGridUpdated(false);
    }

    public interface GridReadyListener {
        void onGridUpdated(boolean didComeFromFocusChange);
    }
}
