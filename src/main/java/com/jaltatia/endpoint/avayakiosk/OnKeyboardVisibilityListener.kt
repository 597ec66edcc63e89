/*
 * Declares one callback that receives a single Boolean, true meaning visible and false meaning
 * hidden.
 */
package com.jaltatia.endpoint.avayakiosk

interface OnKeyboardVisibilityListener {
    fun onVisibilityChanged(visible: Boolean)
}
