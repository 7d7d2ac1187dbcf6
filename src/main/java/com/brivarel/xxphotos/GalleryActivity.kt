/*
 * Hosts the Compose gallery UI and turns its commands into system intents, permission prompts and
 * MediaStore write requests, feeding every outcome back into GalleryViewModel. Operations that
 * need user consent (trash, restore, move) first get a request from model.media and stash their
 * context in the view model. They then launch the system confirmation, and the matching result
 * callback reads that context, clears it and finishes the work. Because view-model state survives
 * configuration changes, the stash is still there when the result arrives. Media access is
 * recomputed from live permission checks on each resume and after each change, then handed to
 * updateMediaAccess.
 */
package com.brivarel.xxphotos

import android.Manifest
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import com.brivarel.xxphotos.media.AlbumDestination
import com.brivarel.xxphotos.media.Gallery
import com.brivarel.xxphotos.media.MediaAlbum
import com.brivarel.xxphotos.media.albumPath
import com.brivarel.xxphotos.media.validAlbumName

class GalleryActivity : ComponentActivity() {
    private val model: GalleryViewModel by lazy { ViewModelProvider(this)[GalleryViewModel::class.java] }
    /**
     * The result map is ignored: access is re-derived from checkSelfPermission through refresh, so
     * denial, partial grant and full grant all take the same path.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        refresh()
        // Checked after refresh so the toast reflects the access just computed, not the state
        // before the prompt.
        if (!model.library.hasAccess) toast("请在系统设置中允许访问照片和视频")
    }
    private val picker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // Multi-select returns URIs in clipData and single-select in data, so each picked URI
            // is kept exactly once; a cancelled picker keeps nothing and skips the refresh.
            result.data?.let { data ->
                data.clipData?.let { clip ->
                    repeat(clip.itemCount) { index -> model.media.keepMedia(clip.getItemAt(index).uri) }
                } ?: data.data?.let(model.media::keepMedia)
            }
            // Forced refresh lets the picked flag in currentMediaAccess turn true right after the
            // first pick.
            refresh()
        }
    }
    private val trashConfirmation = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // Album ids stashed by deleteAlbums are dropped only after the system confirms, so a
            // cancelled delete leaves the albums in place.
            model.trashCompleted()
            model.trashAlbumIds?.let(model::removeAlbums)
            refresh()
        }
        // Cleared on every result code so a cancelled request cannot leak its albums or viewer
        // target into the next trash.
        model.trashAlbumIds = null
        model.trashTarget = null
    }
    private val restoreConfirmation = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            model.mediaRestored()
            refresh()
        }
    }
    private val moveConfirmation = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        val pending = model.pendingMove.also { model.pendingMove = null }
        if (result.resultCode == RESULT_OK && pending != null) {
            // The callback gets how many items actually moved. For example, renaming an album of 3
            // where 2 succeed shows the partial message, and the original album is kept.
            model.completeMove(pending) { successfulCount ->
                val count = pending.items.size
                Toast.makeText(
                    applicationContext,
                    when {
                        // Rename is tested before merge because a rename also carries items. A
                        // plain move with no source albums always reports counts, while a full
                        // merge of 2 sources reports the album count.
                        pending.renameFrom != null && successfulCount == count -> "已重命名合集"
                        pending.renameFrom != null -> "已移动 $successfulCount / $count 项，原合集已保留"

                        pending.sourceAlbums.isEmpty() -> "已移动 $successfulCount / $count 项"
                        successfulCount == count -> "已合并 ${pending.sourceAlbums.size} 个合集"
                        else -> "已移动 $successfulCount / $count 项，原合集已保留"
                    },
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val commands = AppCommands(
                requestMedia = { partial -> requestMedia(partial) },
                refresh = { refresh(); toast("正在重建索引") },
                createAlbum = ::createAlbum,
                mergeAlbums = ::mergeAlbums,
                deleteAlbums = ::deleteAlbums,
                renameAlbum = ::renameAlbum,
                share = ::share,
                shareFeedback = ::shareFeedback,
                toggleStar = ::toggleStar,
                move = ::move,
                moveToNewAlbum = { items, destination -> move(items, destination, newAlbum = true) },
                trash = { items, closeViewer -> trash(items, closeViewer) },
                restore = ::restore,
                edit = { external(it, Intent.ACTION_EDIT) },
                openExternal = { external(it, Intent.ACTION_VIEW) },
            )
            GalleryApp(model, commands) { dark, immersive ->
                LaunchedEffect(dark, immersive) {
                    val barStyle = if (dark) {
                        SystemBarStyle.dark(Color.TRANSPARENT)
                    } else {
                        SystemBarStyle.light(Color.TRANSPARENT, Color.BLACK)
                    }
                    enableEdgeToEdge(statusBarStyle = barStyle, navigationBarStyle = barStyle)
                    val controller = WindowCompat.getInsetsController(window, window.decorView)
                    controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
                    controller.show(WindowInsetsCompat.Type.navigationBars())
                    if (immersive) controller.hide(WindowInsetsCompat.Type.statusBars())
                    else controller.show(WindowInsetsCompat.Type.statusBars())
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Permissions can change in system settings while the app is in the background, so they
        // are re-read on every resume. Unlike refresh, the library reloads only when access changed.
        model.updateMediaAccess(currentMediaAccess())
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    private fun granted(permission: String) = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Each flag can be true only on the API levels where its permission exists. legacy is pre-33
     * only, and selected is 34+ only.
     */
    private fun currentMediaAccess(): MediaAccess {
        // Picked media counts regardless of API level, so document-picker grants give access even
        // where no media permission exists.
        val sdk = Build.VERSION.SDK_INT
        return MediaAccess(
            legacy = sdk < Build.VERSION_CODES.TIRAMISU &&
                    granted(Manifest.permission.READ_EXTERNAL_STORAGE),
            images = sdk >= Build.VERSION_CODES.TIRAMISU &&
                    granted(Manifest.permission.READ_MEDIA_IMAGES),
            videos = sdk >= Build.VERSION_CODES.TIRAMISU &&
                    granted(Manifest.permission.READ_MEDIA_VIDEO),
            selected = sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED),
            picked = model.media.hasPickedMedia(),
        )
    }

    /**
     * Forces a reload even when the permission flags are unchanged, which is needed after picks,
     * trash and restore that alter content but not access.
     */
    private fun refresh() = model.updateMediaAccess(currentMediaAccess(), force = true)

    private fun requestMedia(partial: Boolean) {
        // Below API 34 there is no partial-access permission, so a partial request falls back to
        // the document picker instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE && partial) {
            picker.launch(localMediaPicker())
            return
        }
        // API 32 and lower asks for storage read, API 33 for images and videos, and API 34+ either
        // selected access alone or all three.
        permissions.launch(when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE
            )

            Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU -> arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
            )

            // Once selected access is held, asking for it alone returns at once with no dialog, so a
            // new selection asks for everything and the user picks again there.
            partial && !granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) ->
                arrayOf(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
            else -> arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
            )
        })
    }

    private fun localMediaPicker() = Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*")
        .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        .putExtra(Intent.EXTRA_LOCAL_ONLY, true)

    /**
     * Invalid names are ignored silently, and new empty albums always go on the primary external
     * volume. createEmptyAlbum returns false when an album already exists at that destination.
     */
    private fun createAlbum(name: String) {
        if (!validAlbumName(name)) return
        val destination = AlbumDestination("external_primary", albumPath(name))
        toast(if (model.createEmptyAlbum(destination)) "已创建「$name」" else "同名合集已存在")
    }

    private fun shareFeedback(message: String) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "X相册意见反馈")
            .putExtra(Intent.EXTRA_TEXT, message)
        startActivity(Intent.createChooser(intent, "分享意见反馈"))
    }

    private fun share(items: List<Gallery.Item>) {
        if (items.isEmpty()) {
            toast("请先选择媒体")
            return
        }
        val uris = items.map(Gallery.Item::uri)
        val multiple = uris.size > 1
        val intent = Intent(if (multiple) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
        intent.type = when {
            items.all(Gallery.Item::video) -> "video/*"
            items.any(Gallery.Item::video) -> "*/*"
            else -> "image/*"
        }
        intent.clipData = ClipData.newRawUri("XPhotos", uris.first()).apply {
            uris.drop(1).forEach { uri -> addItem(ClipData.Item(uri)) }
        }
        if (multiple) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, uris.first())
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, "分享"))
    }

    private fun toggleStar(items: List<Gallery.Item>) {
        if (items.isEmpty()) {
            toast("请先选择媒体")
            return
        }
        // toggleStars returns true when the items ended up starred, which picks the toast.
        toast(if (model.toggleStars(items)) "已加星标" else "已取消星标")
    }

    private fun deleteAlbums(albums: List<MediaAlbum>) {
        // Items are deduplicated by URI because one item can belong to several selected albums.
        val items = albums.flatMap(MediaAlbum::items).distinctBy(Gallery.Item::uri)
        val localIds = albums.map(MediaAlbum::id)
        // Albums with no media are removed locally without any system confirmation.
        if (items.isEmpty()) {
            model.removeAlbums(localIds)
            toast("已删除 ${localIds.size} 个合集")
            return
        }
        // The ids travel with the trash request and are removed only in the trash callback on
        // success.
        trash(items, closeViewer = false, localIds = localIds)
    }

    private fun renameAlbum(album: MediaAlbum, name: String) {
        // A case-insensitive match with the current name is a no-op, as is an invalid name.
        if (!validAlbumName(name) || name.equals(album.name, ignoreCase = true)) return
        val path = album.renamedPath(name)
        if (path == null) {
            toast("该合集的目录无法重命名")
            return
        }
        val destination = AlbumDestination(album.volume, path)
        // Empty albums are renamed in the model alone. Otherwise every item is moved to the new
        // path with renameFrom set, so the callback can report a rename.
        if (album.items.isEmpty()) {
            model.renameEmptyAlbum(album, destination) { toast("已重命名合集") }
        } else {
            move(album.items, destination, renameFrom = album.id)
        }
    }

    private fun mergeAlbums(albums: List<MediaAlbum>, name: String, target: MediaAlbum?) {
        // At least two albums are required, and a valid name only when no existing target is
        // chosen.
        if (albums.size < 2 || target == null && !validAlbumName(name)) return
        // singleOrNull yields null when albums span several volumes, which rejects the merge, as
        // does a target on another volume.
        val volume = albums.map { it.volume }.distinct().singleOrNull()
        if (volume == null || target != null && target.volume != volume) {
            toast("请选择同一存储卷上的合集")
            return
        }
        val path = target?.path ?: albumPath(name)
        val destination = AlbumDestination(volume, path)
        // The target keeps its own items. For example, merging A (3 items) and B (2 items) into B
        // moves only A's 3 items.
        val sources = albums.filter { it.id != target?.id }
        val sourceIds = sources.map { it.id }.toSet()
        val items = sources.flatMap(MediaAlbum::items).distinctBy(Gallery.Item::uri)
        if (items.isEmpty()) {
            // With nothing to move, a target merge only drops the sources, while a new-name merge
            // creates the destination from the empty sources.
            if (target != null) model.removeAlbums(sourceIds) else model.mergeEmptyAlbums(sourceIds, destination)
            toast("合并完成")
            return
        }
        // The target's existing file names are passed along with the move; the set is empty when
        // merging under a new name.
        val reservedNames = target?.items?.map(Gallery.Item::name)?.toSet().orEmpty()
        move(items, destination, sourceAlbums = sourceIds, reservedNames = reservedNames)
    }

    private fun restore(item: Gallery.Item) {
        // Failure either in building the request or in launching it ends in the same toast.
        runCatching {
            val request = model.media.restoreRequest(item)
            restoreConfirmation.launch(IntentSenderRequest.Builder(request.intentSender).build())
        }.onFailure { toast("无法发起恢复，请刷新回收站后重试") }
    }

    private fun trash(items: List<Gallery.Item>, closeViewer: Boolean, localIds: List<String> = emptyList()) {
        if (items.isEmpty()) {
            toast("请先选择媒体")
            return
        }
        try {
            val request = model.media.trashRequest(items)
            // A viewer target is recorded only when closeViewer is set and exactly one item is
            // trashed.
            model.trashTarget = items.singleOrNull()?.takeIf { closeViewer }?.uri
            // Stashed before launch because the result callback reads it; the catch below clears
            // both fields so no stale context remains.
            model.trashAlbumIds = ArrayList(localIds)
            trashConfirmation.launch(IntentSenderRequest.Builder(request.intentSender).build())
        } catch (_: RuntimeException) {
            model.trashTarget = null
            model.trashAlbumIds = null
            toast("系统无法将所选媒体移入回收站")
        }
    }

    private fun move(
        items: List<Gallery.Item>,
        destination: AlbumDestination?,
        sourceAlbums: Set<String> = emptySet(),
        reservedNames: Set<String> = emptySet(),
        renameFrom: String? = null,
        newAlbum: Boolean = false,
    ) {
        if (items.isEmpty()) {
            toast("请先选择媒体")
            return
        }
        // The existence check runs before filtering, so a new-album move never merges into an
        // existing one.
        if (newAlbum && destination != null && model.albumExists(destination)) {
            toast("同名合集已存在")
            return
        }
        // Items already at the destination are dropped first. For example, 4 selected with 1
        // already there gives a request and counts for 3.
        val changed = items.filterNot { model.media.isInDestination(it, destination) }
        if (changed.isEmpty()) {
            toast("所选媒体已在目标合集")
            return
        }
        // Any remaining item on another volume rejects the whole move rather than moving part of
        // the selection.
        if (destination != null && changed.any { it.volume != destination.volume }) {
            toast("所选媒体与目标合集不在同一存储卷")
            return
        }
        try {
            val request = model.media.moveRequest(changed)
            // Stored only after moveRequest succeeds, so a failed request never leaves a pending
            // move behind.
            model.pendingMove = PendingMove(changed, destination, sourceAlbums, reservedNames, renameFrom, newAlbum)
            moveConfirmation.launch(IntentSenderRequest.Builder(request.intentSender).build())
        } catch (_: RuntimeException) {
            model.pendingMove = null
            toast("系统无法移动所选媒体")
        }
    }

    private fun external(item: Gallery.Item, action: String) {
        // The catch covers the case where no installed app handles the action for this MIME type.
        try {
            startActivity(
                Intent(action)
                    .setDataAndType(item.uri, item.mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        } catch (_: RuntimeException) {
            toast("没有可处理此文件的应用")
        }
    }
}
