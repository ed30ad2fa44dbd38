// Stand-ins for the OS's calendar and media providers (stubs/): Robolectric's device has none. Rows live
// in an in-memory SQLite table picked from the URI; a row's file lives in the app's cache folder.
package com.valvivo.stub

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.CalendarContract
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

open class TableProvider(private val schema: List<String>, private val tableOf: (Uri) -> String) : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        schema.forEach(db::execSQL)
        return true
    }

    private fun id(uri: Uri) = uri.lastPathSegment?.toLongOrNull()

    /** A URI that ends in a row id narrows the selection to that row. */
    private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String?, Array<String>?> {
        val id = id(uri) ?: return selection to args?.map { it }?.toTypedArray()
        val clause = if (selection.isNullOrEmpty()) "_id = ?" else "($selection) AND _id = ?"
        return clause to ((args?.toList() ?: emptyList()) + id.toString()).toTypedArray()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        where(uri, selection, args).let { (w, a) -> db.query(tableOf(uri), projection?.map { it }?.toTypedArray(), w, a, null, null, sort) }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(tableOf(uri), null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
        where(uri, selection, args).let { (w, a) -> db.update(tableOf(uri), values, w, a) }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) =
        where(uri, selection, args).let { (w, a) -> db.delete(tableOf(uri), w, a) }

    override fun getType(uri: Uri): String? = null

    fun file(uri: Uri) = File(context!!.cacheDir, "provider-${tableOf(uri)}-${id(uri)}")

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
}

/** One visible calendar; events inserted and deleted by id. */
class CalendarProviderStub : TableProvider(
    listOf(
        "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, visible INTEGER)",
        "INSERT INTO calendars (_id, name, visible) VALUES (1, '本机日历', 1)",
        "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, " +
            "description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT)",
    ),
    { it.pathSegments[0] },
)

/** The gallery: image rows and their bytes. */
class MediaProviderStub : TableProvider(
    listOf(
        "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, " +
            "relative_path TEXT, is_pending INTEGER)",
    ),
    { "images" },
)

object OsProviders {
    /** Registers both stand-ins with Robolectric's content resolver; returns them for reading back. */
    fun register(): Pair<CalendarProviderStub, MediaProviderStub> =
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY) to
            Robolectric.setupContentProvider(MediaProviderStub::class.java, MediaStore.AUTHORITY)
}
