// Stand-in for the device's media store (the `media` content provider): Robolectric has none.
// Audio rows live in SQLite, their files in one folder; the volumes external and
// external_primary are the same rows.
package com.bravovia.musik.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Audio.Media
import java.io.File

class MediaStoreStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT, " +
            "album_id INTEGER DEFAULT 0, is_music INTEGER DEFAULT 1, is_pending INTEGER DEFAULT 0, " +
            "_display_name TEXT, mime_type TEXT, relative_path TEXT, _data TEXT)")
        folder.mkdirs()
        // Seeded from the folder's audio files, named "Artist - Title.ext".
        folder.listFiles()?.filter { it.extension in setOf("wav", "mp3") }?.sorted()?.forEach { f ->
            val parts = f.nameWithoutExtension.split(" - ", limit = 2)
            db.insert("audio", null, ContentValues().apply {
                put(Media._ID, ++lastId); put(Media.TITLE, parts.last()); put(Media.ARTIST, if (parts.size > 1) parts[0] else "")
                put(Media.DISPLAY_NAME, f.name); put(Media.DATA, f.path)
            })
        }
        return true
    }

    /** The row id of content://media/<volume>/audio/media/<id>, or null for the whole table. */
    private fun where(uri: Uri, sel: String?, args: Array<out String>?): Pair<String?, Array<String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return sel to args?.map { it }?.toTypedArray()
        val s = if (sel.isNullOrEmpty()) "_id = ?" else "($sel) AND _id = ?"
        return s to ((args?.toList() ?: emptyList()) + id.toString()).toTypedArray()
    }

    /**
     * Rows with is_pending = 1 come back like any other, while the device's media store leaves
     * pending items out of a query unless asked.
     */
    override fun query(uri: Uri, projection: Array<out String>?, sel: String?, args: Array<out String>?, order: String?): Cursor {
        val (s, a) = where(uri, sel, args)
        return db.query("audio", projection?.map { it }?.toTypedArray(), s, a, null, null, order)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values)
        val name = v.getAsString(Media.DISPLAY_NAME) ?: "audio"
        var f = File(folder, name)
        var i = 1
        while (f.exists()) f = File(folder, "${f.nameWithoutExtension.substringBefore(" (")} (${i++}).${f.extension}")
        f.createNewFile()
        v.put(Media.DATA, f.path); v.put(Media._ID, ++lastId)
        val id = db.insert("audio", null, v)
        return ContentUris.withAppendedId(Media.getContentUri(uri.pathSegments[0]), id)
    }

    /**
     * Only the row changes here; a new display name or relative path does not move the file, as
     * the device's media store would.
     */
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<out String>?): Int {
        val (s, a) = where(uri, sel, args)
        return db.update("audio", values, s, a)
    }

    override fun delete(uri: Uri, sel: String?, args: Array<out String>?): Int {
        val (s, a) = where(uri, sel, args)
        db.query("audio", arrayOf(Media.DATA), s, a, null, null, null).use { c ->
            while (c.moveToNext()) File(c.getString(0)).delete()
        }
        return db.delete("audio", s, a)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = db.query("audio", arrayOf(Media.DATA), "_id = ?", arrayOf(uri.lastPathSegment), null, null, null)
            .use { c -> if (c.moveToFirst()) c.getString(0) else throw java.io.FileNotFoundException("$uri") }
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Null for every uri, where the device's provider answers with a MIME type.
     */
    override fun getType(uri: Uri): String? = null

    companion object {
        /** The folder of the songs; set before Robolectric creates the provider. */
        lateinit var folder: File
        /** Ids are not reused while the process lives, as on a device. */
        private var lastId = 0L
    }
}
