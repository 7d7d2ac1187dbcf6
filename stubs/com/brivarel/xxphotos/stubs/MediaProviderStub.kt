// Stands in for the system media provider (MediaStore, authority "media") and the primary storage
// volume, which Robolectric does not have. Rows live in an in-memory SQLite table; each row points at
// a real file below the volume's root folder. Queries evaluate the caller's selection, trash matching
// and sort order as SQL; updates of relative path and display name move the file on disk;
// files open for decoding, thumbnails and hashing; create-trash and create-write requests return a
// PendingIntent for the confirmation dialog, and only its confirmation (SystemDialogs.confirm)
// trashes, restores or grants the write access a move needs, as the system does.
// Video frames cannot be decoded here: a video's thumbnail (loadThumbnail asks for image/*) is a plain
// grey frame of the video's shape, standing in for the device's video decoder.
package com.brivarel.xxphotos.stubs

import android.Manifest
import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.StorageVolumeBuilder

class MediaProviderStub : ContentProvider() {
    /** The primary volume's directory; a row's file is root/relative_path/display_name. */
    lateinit var root: File
        private set
    private val db: SQLiteDatabase by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL(
                "CREATE TABLE files (${FileColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT, $DATA TEXT," +
                    " ${MediaColumns.DISPLAY_NAME} TEXT, ${MediaColumns.MIME_TYPE} TEXT, ${MediaColumns.RELATIVE_PATH} TEXT," +
                    " ${MediaColumns.DATE_TAKEN} INTEGER, ${MediaColumns.DATE_ADDED} INTEGER, ${MediaColumns.DATE_MODIFIED} INTEGER," +
                    " ${MediaColumns.SIZE} INTEGER, ${MediaColumns.WIDTH} INTEGER, ${MediaColumns.HEIGHT} INTEGER," +
                    " ${MediaColumns.DURATION} INTEGER, ${FileColumns.MEDIA_TYPE} INTEGER, ${MediaColumns.VOLUME_NAME} TEXT," +
                    " ${MediaColumns.IS_PENDING} INTEGER NOT NULL DEFAULT 0, ${MediaColumns.IS_TRASHED} INTEGER NOT NULL DEFAULT 0," +
                    " ${MediaColumns.DATE_EXPIRES} INTEGER)",
            )
        }
    }

    private class Request(val method: String, val ids: List<Long>, val values: ContentValues?)

    private val requests = HashMap<Int, Request>()
    private var nextRequest = 1

    /** Rows the app may write: those whose write request the user confirmed. */
    private val writeGrants = HashSet<Long>()

    /** Rows the user picked when granting only READ_MEDIA_VISUAL_USER_SELECTED. */
    private val userSelected = HashSet<Long>()

    override fun onCreate(): Boolean = true

    /**
     * Adds a media file: writes [bytes] to root/[relativePath]/[name] (or its trashed name), sets the
     * file's time to [dateTakenMillis] and inserts its row. Width and height are read from the image
     * when not given. Returns the item's Images or Video content URI.
     */
    fun add(
        relativePath: String,
        name: String,
        bytes: ByteArray,
        mime: String,
        dateTakenMillis: Long,
        width: Int? = null,
        height: Int? = null,
        durationMs: Long = 0,
        trashed: Boolean = false,
    ): Uri {
        val path = normalizedPath(relativePath)
        val expires = if (trashed) trashExpiry() else null
        val file = fileFor(path, name, expires)
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        file.setLastModified(dateTakenMillis)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        if (mime.startsWith("image/") && (width == null || height == null)) BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val values = ContentValues().apply {
            put(DATA, file.path)
            put(MediaColumns.DISPLAY_NAME, name)
            put(MediaColumns.MIME_TYPE, mime)
            put(MediaColumns.RELATIVE_PATH, path)
            put(MediaColumns.DATE_TAKEN, dateTakenMillis)
            put(MediaColumns.DATE_ADDED, dateTakenMillis / 1000)
            put(MediaColumns.DATE_MODIFIED, file.lastModified() / 1000)
            put(MediaColumns.SIZE, file.length())
            put(MediaColumns.WIDTH, width ?: bounds.outWidth.coerceAtLeast(0))
            put(MediaColumns.HEIGHT, height ?: bounds.outHeight.coerceAtLeast(0))
            put(MediaColumns.DURATION, durationMs)
            put(FileColumns.MEDIA_TYPE, mediaType(mime))
            put(MediaColumns.VOLUME_NAME, VOLUME)
            put(MediaColumns.IS_TRASHED, if (trashed) 1 else 0)
            put(MediaColumns.DATE_EXPIRES, expires)
        }
        return contentUri(db.insertOrThrow("files", null, values), mime)
    }

    /** Copies [file] into the volume under [relativePath]; the date taken defaults to the file's time. */
    fun add(
        relativePath: String,
        file: File,
        mime: String,
        dateTakenMillis: Long = file.lastModified(),
        width: Int? = null,
        height: Int? = null,
        durationMs: Long = 0,
        trashed: Boolean = false,
    ): Uri = add(relativePath, file.name, file.readBytes(), mime, dateTakenMillis, width, height, durationMs, trashed)

    /** The row's current values by column name (trashed rows included), or null. */
    fun row(uri: Uri): Map<String, Any?>? =
        db.query("files", null, "${FileColumns._ID}=?", arrayOf(ContentUris.parseId(uri).toString()), null, null, null).use { c ->
            if (!c.moveToFirst()) return null
            (0 until c.columnCount).associate { i ->
                c.getColumnName(i) to when (c.getType(i)) {
                    Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                    Cursor.FIELD_TYPE_NULL -> null
                    else -> c.getString(i)
                }
            }
        }

    /** Records the items the user picked in the partial-access dialog. */
    fun selectForPartialAccess(uris: Collection<Uri>) {
        uris.mapTo(userSelected) { ContentUris.parseId(it) }
    }

    /** What the confirmation dialog does when the user accepts request [id]; false if there is none. */
    fun confirm(id: Int): Boolean {
        val request = requests.remove(id) ?: return false
        when (request.method) {
            MediaStore.CREATE_WRITE_REQUEST_CALL -> writeGrants += request.ids
            MediaStore.CREATE_TRASH_REQUEST_CALL -> {
                val trash = request.values?.getAsInteger(MediaColumns.IS_TRASHED) == 1
                request.ids.forEach { setTrashed(it, trash) }
            }
        }
        notifyChange()
        return true
    }

    /** The dialog was dismissed: the request is dropped and nothing changes. */
    fun cancel(id: Int): Boolean = requests.remove(id) != null

    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        val args = queryArgs ?: Bundle()
        val (where, whereArgs) = target(uri)
        val clauses = mutableListOf(
            where,
            matching(MediaColumns.IS_TRASHED, args.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_DEFAULT)),
        )
        args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION)?.let { clauses += "($it)" }
        val selectionArgs = whereArgs + args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS).orEmpty()
        return db.query(
            "files",
            projection,
            clauses.joinToString(" AND "),
            selectionArgs,
            null,
            null,
            args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER),
        ).apply { setNotificationUri(context!!.contentResolver, uri) }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null)

    override fun getType(uri: Uri): String? = single(uri, MediaColumns.MIME_TYPE)

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException("The stand-in media provider adds items only through add()")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("The stand-in media provider does not delete; trash through createTrashRequest")

    /** Changes relative path and display name of the items the app holds write access to, moving their files. */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val changes = values ?: ContentValues()
        val unsupported = changes.keySet() - setOf(MediaColumns.RELATIVE_PATH, MediaColumns.DISPLAY_NAME)
        require(unsupported.isEmpty()) { "The stand-in media provider updates only relative_path and _display_name, not $unsupported" }
        val (where, whereArgs) = target(uri)
        var count = 0
        for (row in rows(listOfNotNull(where, selection?.let { "($it)" }).joinToString(" AND "), whereArgs + selectionArgs.orEmpty())) {
            if (row.id !in writeGrants) {
                throw SecurityException("${context!!.packageName} has no write access to ${contentUri(row.id, row.mime)}")
            }
            val path = changes.getAsString(MediaColumns.RELATIVE_PATH)?.let(::normalizedPath) ?: row.path
            val allowed = if (row.mime.startsWith("video/")) VIDEO_DIRECTORIES else IMAGE_DIRECTORIES
            val primary = path.substringBefore('/')
            require(primary in allowed) { "Primary directory $primary not allowed for ${contentUri(row.id, row.mime)}; allowed directories are $allowed" }
            val name = changes.getAsString(MediaColumns.DISPLAY_NAME) ?: row.name
            val from = File(row.data)
            val to = fileFor(path, name, row.trashExpires)
            if (to != from) {
                if (to.exists()) continue
                to.parentFile!!.mkdirs()
                if (!from.renameTo(to)) continue
            }
            db.update(
                "files",
                ContentValues().apply {
                    put(DATA, to.path)
                    put(MediaColumns.RELATIVE_PATH, path)
                    put(MediaColumns.DISPLAY_NAME, name)
                },
                "${FileColumns._ID}=?",
                arrayOf(row.id.toString()),
            )
            count++
        }
        if (count > 0) notifyChange()
        return count
    }

    /** Opens the item's file; reading needs read access to the item, writing a confirmed write request. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val data = single(uri, DATA) ?: throw FileNotFoundException("No item at $uri")
        if (mode != "r" && ContentUris.parseId(uri) !in writeGrants) {
            throw SecurityException("${context!!.packageName} has no write access to $uri")
        }
        return ParcelFileDescriptor.open(File(data), ParcelFileDescriptor.parseMode(mode))
    }

    /** A video's thumbnail is a plain grey frame with the video's proportions; other items open as their file. */
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? {
        if (single(uri, MediaColumns.MIME_TYPE)?.startsWith("video/") != true || !mimeTypeFilter.startsWith("image/")) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts)
        }
        val width = single(uri, MediaColumns.WIDTH)?.toIntOrNull()?.takeIf { it > 0 } ?: 16
        val height = single(uri, MediaColumns.HEIGHT)?.toIntOrNull()?.takeIf { it > 0 } ?: 9
        val scale = 256f / maxOf(width, height)
        val frame = Bitmap.createBitmap((width * scale).toInt().coerceAtLeast(1), (height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        frame.eraseColor(Color.DKGRAY)
        val file = File.createTempFile("frame", ".png", context!!.cacheDir).apply { deleteOnExit() }
        file.outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())
    }

    /** MediaStore.createTrashRequest / createWriteRequest: returns the PendingIntent of the confirmation dialog. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        if (method != MediaStore.CREATE_WRITE_REQUEST_CALL && method != MediaStore.CREATE_TRASH_REQUEST_CALL) {
            throw UnsupportedOperationException("Unsupported call: $method")
        }
        val clip = requireNotNull(extras?.getParcelable(EXTRA_CLIP_DATA, ClipData::class.java)) { "No items given" }
        val uris = List(clip.itemCount) { clip.getItemAt(it).uri }
        for (uri in uris) {
            val segments = uri.pathSegments
            require(
                uri.authority == MediaStore.AUTHORITY && segments.size == 4 && segments[1] in setOf("images", "video") &&
                    segments[2] == "media" && segments[3].toLongOrNull() != null,
            ) { "All requested items must be referenced by specific ID" }
        }
        val id = nextRequest++
        requests[id] = Request(method, uris.map(ContentUris::parseId), extras.getParcelable(EXTRA_CONTENT_VALUES, ContentValues::class.java))
        val dialog = Intent(ACTION_CONFIRM).putExtra(EXTRA_REQUEST, id).putExtra(EXTRA_METHOD, method)
        return Bundle().apply {
            putParcelable(EXTRA_RESULT, PendingIntent.getActivity(context, id, dialog, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT))
        }
    }

    private class Row(val id: Long, val data: String, val path: String, val name: String, val mime: String, val trashExpires: Long?)

    private fun rows(where: String, args: Array<String>?): List<Row> = db.query(
        "files",
        arrayOf(FileColumns._ID, DATA, MediaColumns.RELATIVE_PATH, MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE, MediaColumns.IS_TRASHED, MediaColumns.DATE_EXPIRES),
        where, args, null, null, null,
    ).use { c ->
        buildList {
            while (c.moveToNext()) add(Row(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), if (c.getInt(5) == 1) c.getLong(6) else null))
        }
    }

    private fun setTrashed(id: Long, trash: Boolean) {
        val row = rows("${FileColumns._ID}=?", arrayOf(id.toString())).singleOrNull()?.takeIf { (it.trashExpires != null) != trash } ?: return
        val expires = if (trash) trashExpiry() else null
        val to = fileFor(row.path, row.name, expires)
        if (!File(row.data).renameTo(to)) return
        db.update(
            "files",
            ContentValues().apply {
                put(DATA, to.path)
                put(MediaColumns.IS_TRASHED, if (trash) 1 else 0)
                put(MediaColumns.DATE_EXPIRES, expires)
            },
            "${FileColumns._ID}=?",
            arrayOf(id.toString()),
        )
    }

    // Trashed files keep their folder and get the hidden name the system gives them.
    private fun fileFor(path: String, name: String, trashExpires: Long?) =
        File(File(root, path), if (trashExpires != null) ".trashed-$trashExpires-$name" else name)

    private fun trashExpiry() = System.currentTimeMillis() / 1000 + TRASH_DAYS * 86_400

    // The rows a URI names (a volume or all of "external", a media collection, an item id) that the
    // calling app may read: all images / videos with their permission, else what the user picked.
    private fun target(uri: Uri): Pair<String, Array<String>> {
        val s = uri.pathSegments
        require(uri.authority == MediaStore.AUTHORITY && s.size >= 2) { "Unknown URL: $uri" }
        val (type, idIndex) = when {
            s[1] == "file" && s.size <= 3 -> null to 2
            s[1] == "images" && s.getOrNull(2) == "media" && s.size <= 4 -> FileColumns.MEDIA_TYPE_IMAGE to 3
            s[1] == "video" && s.getOrNull(2) == "media" && s.size <= 4 -> FileColumns.MEDIA_TYPE_VIDEO to 3
            else -> throw IllegalArgumentException("Unknown URL: $uri")
        }
        val clauses = mutableListOf("1")
        val args = mutableListOf<String>()
        if (s[0] != MediaStore.VOLUME_EXTERNAL) {
            clauses += "${MediaColumns.VOLUME_NAME}=?"
            args += s[0]
        }
        type?.let {
            clauses += "${FileColumns.MEDIA_TYPE}=?"
            args += it.toString()
        }
        s.getOrNull(idIndex)?.let {
            clauses += "${FileColumns._ID}=?"
            args += requireNotNull(it.toLongOrNull()) { "Unknown URL: $uri" }.toString()
        }
        fun granted(permission: String) = context!!.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        val types = listOfNotNull(
            FileColumns.MEDIA_TYPE_IMAGE.takeIf { granted(Manifest.permission.READ_MEDIA_IMAGES) },
            FileColumns.MEDIA_TYPE_VIDEO.takeIf { granted(Manifest.permission.READ_MEDIA_VIDEO) },
        )
        val picked = if (granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) userSelected else emptySet()
        fun placeholders(values: Collection<Any>) = values.joinToString(",") { "?" }
        clauses += "(${FileColumns.MEDIA_TYPE} IN (${placeholders(types)}) OR ${FileColumns._ID} IN (${placeholders(picked)}))"
        args += (types + picked).map { it.toString() }
        return clauses.joinToString(" AND ") to args.toTypedArray()
    }

    private fun matching(column: String, match: Int) = when (match) {
        MediaStore.MATCH_INCLUDE -> "1"
        MediaStore.MATCH_ONLY -> "$column=1"
        else -> "$column=0"
    }

    // One column of the item a URI names, trashed included, if the caller may read it.
    private fun single(uri: Uri, column: String): String? {
        val (where, args) = target(uri)
        if (uri.lastPathSegment?.toLongOrNull() == null) return null
        return db.query("files", arrayOf(column), where, args, null, null, null)
            .use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }

    private fun notifyChange() = context!!.contentResolver.notifyChange(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), null)

    private fun mediaType(mime: String) = when {
        mime.startsWith("image/") -> FileColumns.MEDIA_TYPE_IMAGE
        mime.startsWith("video/") -> FileColumns.MEDIA_TYPE_VIDEO
        else -> FileColumns.MEDIA_TYPE_NONE
    }

    private fun contentUri(id: Long, mime: String): Uri = ContentUris.withAppendedId(
        if (mime.startsWith("video/")) MediaStore.Video.Media.getContentUri(VOLUME) else MediaStore.Images.Media.getContentUri(VOLUME),
        id,
    )

    private fun normalizedPath(path: String) = path.trim('/') + "/"

    companion object {
        const val VOLUME = MediaStore.VOLUME_EXTERNAL_PRIMARY
        const val TRASH_DAYS = 30L

        /** The action of the confirmation dialog's intent, and the extra naming its request. */
        const val ACTION_CONFIRM = "com.brivarel.xxphotos.stubs.action.CONFIRM_MEDIA_REQUEST"
        const val EXTRA_REQUEST = "request"
        const val EXTRA_METHOD = "method"

        // The extras MediaStore.createRequest passes to ContentResolver.call and reads back (hidden constants).
        private const val EXTRA_CLIP_DATA = "clip_data"
        private const val EXTRA_CONTENT_VALUES = "content_values"
        private const val EXTRA_RESULT = "result"
        private const val DATA = MediaColumns.DATA

        private val IMAGE_DIRECTORIES = listOf(Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES)
        private val VIDEO_DIRECTORIES = listOf(Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_PICTURES)

        /**
         * Registers a new provider for authority "media" over [root] and makes [root] the directory of
         * the primary storage volume (media store volume "external_primary").
         */
        fun install(root: File): MediaProviderStub {
            val provider = Robolectric.setupContentProvider(MediaProviderStub::class.java, MediaStore.AUTHORITY)
            provider.root = root.canonicalFile.apply { mkdirs() }
            val storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager::class.java)
            shadowOf(storage).resetStorageVolumeList()
            shadowOf(storage).addStorageVolume(
                StorageVolumeBuilder("emulated;0", provider.root, "Internal shared storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                    .setIsPrimary(true)
                    .setIsEmulated(true)
                    .build(),
            )
            return provider
        }

        /** The provider installed for this test. */
        fun current(): MediaProviderStub =
            ShadowContentResolver.getProvider(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)) as? MediaProviderStub
                ?: error("MediaProviderStub.install(root) was not called")
    }
}
