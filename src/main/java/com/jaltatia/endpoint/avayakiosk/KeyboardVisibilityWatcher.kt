/*
 * Infers whether the soft keyboard is open on each global layout pass. It compares the root view's
 * height with the visible window frame, and a gap at or above a dp threshold counts as open. Only
 * changes are passed to the listener, with alreadyOpen holding the last reported state.
 */
package com.jaltatia.endpoint.avayakiosk

import android.graphics.Rect
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver

class KeyboardVisibilityWatcher(private val parentView: View,
private val onKeyboardVisibilityListener: OnKeyboardVisibilityListener) :
    ViewTreeObserver.OnGlobalLayoutListener
{

    private val defaultKeyboardHeightDP = 100

    // EstimatedKeyboardDP = defaultKeyboardHeightDP + 48 from Lollipop on
    private val EstimatedKeyboardDP = defaultKeyboardHeightDP + if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 48 else 0

    private val rect = Rect()

    private var alreadyOpen = false

    override fun onGlobalLayout()
    {

        // The dp threshold is turned into pixels, so 148 dp at density 2.0 gives 296 px.
        val estimatedKeyboardHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            EstimatedKeyboardDP.toFloat(),
            parentView.resources.displayMetrics
        ).toInt()

        parentView.getWindowVisibleDisplayFrame(rect)
        // A root height of 1920 with a visible frame 1000 tall gives 920, which is at least 296,
        // so the keyboard counts as shown.
        val heightDiff = parentView.rootView.height - (rect.bottom - rect.top)
        val isShown = heightDiff >= estimatedKeyboardHeight

        // Unchanged states return early, so the listener fires once per open or close.
        if (isShown == alreadyOpen)
        {
            return
        }

        alreadyOpen = isShown
        onKeyboardVisibilityListener.onVisibilityChanged(isShown)
    }
}
