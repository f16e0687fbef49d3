/*
 * Turns single taps on RecyclerView rows into onClick calls with the tapped row and its adapter
 * position. Every event that reaches onInterceptTouchEvent over a row is fed to a GestureDetector,
 * and the listener is called only when the detector reports a single tap. Since it never
 * intercepts, scrolling and the rows' own touch handling carry on as usual.
 */
package uk.co.lanbetro.core.modules.quiz

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * Reports a tap on a row of a RecyclerView with the row's adapter position.
 */
class RecyclerTouchListener(context: Context, private val listener: RecyclerItemClickListener) : RecyclerView.OnItemTouchListener {

    interface RecyclerItemClickListener {
        fun onClick(view: View, position: Int)
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true makes the detector report true for the up event of a single tap, which is
        // the signal checked below.
        override fun onSingleTapUp(e: MotionEvent): Boolean = true
    })

    override fun onInterceptTouchEvent(recyclerView: RecyclerView, e: MotionEvent): Boolean {
        val child = recyclerView.findChildViewUnder(e.x, e.y)
        if (child != null && gestureDetector.onTouchEvent(e)) {
            val position = recyclerView.getChildAdapterPosition(child)
            // A row that has no adapter position, such as one being removed, is ignored.
            if (position != RecyclerView.NO_POSITION) {
                listener.onClick(child, position)
            }
        }
        return false
    }

    override fun onTouchEvent(recyclerView: RecyclerView, e: MotionEvent) {
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }
}
