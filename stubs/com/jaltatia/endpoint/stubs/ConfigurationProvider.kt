// Stand-in for the phone's configuration provider (authority
// com.jaltatia.endpoint.providers.configuration, path spark), which is not part of this app.
// Holds rows of name / current_value; a changed row notifies CONTENT_URI/<name>.
package com.jaltatia.endpoint.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class ConfigurationProvider : ContentProvider() {
    private val rows = LinkedHashMap<String, String?>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf("name", "current_value")
        val cursor = MatrixCursor(columns)
        // the only selection the kiosk makes is name=?
        val wanted = if (selection == "name=?") selectionArgs?.get(0) else null
        for ((name, value) in rows) {
            if (wanted == null || wanted == name) {
                cursor.addRow(columns.map { if (it == "name") name else value })
            }
        }
        return cursor
    }

    /** Sets the row named by values' "name" to its "current_value" and notifies CONTENT_URI/<name>. */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values!!.getAsString("name")
        rows[name] = values.getAsString("current_value")
        val rowUri = Uri.withAppendedPath(uri, name)
        context!!.contentResolver.notifyChange(rowUri, null)
        return rowUri
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
        throw UnsupportedOperationException("not used")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        throw UnsupportedOperationException("not used")

    override fun getType(uri: Uri): String? = null
}
