/*
 * A single shared click listener that ignores every click.
 */
package com.jaltatia.endpoint.avayakiosk

import android.view.View

object NoOpClickListener : View.OnClickListener {
    override fun onClick(p0: View?) {
    }
}
