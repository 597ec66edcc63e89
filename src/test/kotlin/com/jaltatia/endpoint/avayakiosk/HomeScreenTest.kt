/*
 * Checks the home screen's tile grid: which pinned entries become tiles, that a tap starts the
 * app, and that the grid follows PinApp changes and apps installed later. Each test boots a phone
 * from phone() with overrides and reads the grid through Phone.tiles and Phone.label.
 */
package com.jaltatia.endpoint.avayakiosk

import com.jaltatia.endpoint.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @Test
    fun showsPinnedTilesAndTappingOneStartsItsApp() = phone().use { phone ->
        val activity = phone.boot()
        val tiles = Phone.tiles(activity)
        assertEquals(listOf("Lock", "Quick Lock", "Logout", "Mail", "Browser"), tiles.map(Phone::label))

        // Index 3 is Mail in the list above, so the click must start an activity in
        // com.example.mail.
        tiles[3].performClick()
        assertEquals("com.example.mail", shadowOf(activity).nextStartedActivity.component!!.packageName)
    }

    /**
     * The override adds Calendar as an installed app on top of the defaults.
     */
    @Test
    fun changedPinAppOrComingBackRefreshesTheGrid() = phone("app.com.example.calendar" to "Calendar").use { phone ->
        val activity = phone.boot()
        // Notes is not installed yet, and the kiosk's own entry is expected to give no tile in
        // this list.
        phone.setConfig("PinApp", "com.jaltatia.endpoint.avayakiosk,com.example.calendar,com.example.notes")
        Phone.settle()
        assertEquals(listOf("Calendar"), Phone.tiles(activity).map(Phone::label))
        // a pinned app installed meanwhile shows once the home screen comes back
        phone.install("com.example.notes", "Notes")
        // Pausing then resuming stands for the home screen coming back; the resume must rebuild
        // the grid.
        phone.kiosk.pause().resume()
        assertEquals(listOf("Calendar", "Notes"), Phone.tiles(activity).map(Phone::label))
    }

    /**
     * phone() removes a key whose override is null, so two of these three changes are absences
     * rather than new values.
     */
    @Test
    fun lockLogoutAndMissingAppsLeaveNoTile() =
        phone("config.EnablePhoneLock" to "0", "login.logout" to null, "app.com.example.browser" to null).use { phone ->
            // phone lock off: no Lock or Quick Lock tile; no LogoutActivity: no Logout tile; Browser not installed
            assertEquals(listOf("Mail"), Phone.tiles(phone.boot()).map(Phone::label))
        }
}
