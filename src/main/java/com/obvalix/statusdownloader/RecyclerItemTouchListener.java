/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks without consuming
 * any event. onInterceptTouchEvent feeds each event that lands over a child to a GestureDetector.
 * A completed single tap is reported there as onItemClick, while a long press is reported from the
 * detector's own callback. Events over empty space, or with no listener set, never reach the
 * detector.
 */
package com.obvalix.statusdownloader;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

    private final TouchCallback listener;
    private final GestureDetector gestureDetector;

    RecyclerItemTouchListener(final Context context, RecyclerView recyclerView, TouchCallback listener) {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent return true for the tap-up
                // event, which is what triggers onItemClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && RecyclerItemTouchListener.this.listener != null) {
                    RecyclerItemTouchListener.this.listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());

        // A single tap is reported as an item click; the event itself is never consumed
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, rv.getChildAdapterPosition(child));
        }
        // Returning false leaves scrolling and the child's own touch handling to the RecyclerView.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }


    /**
     * Positions passed here come from getChildAdapterPosition and may be RecyclerView.NO_POSITION.
     */
    public interface TouchCallback {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
