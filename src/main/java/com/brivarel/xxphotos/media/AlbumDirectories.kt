package com.brivarel.xxphotos.media

import android.content.Context
import android.os.Environment
import android.os.storage.StorageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.File

// Top-level media directories whose subfolders are scanned as albums.
private val mediaRoots = listOf(
    Environment.DIRECTORY_DCIM,
    Environment.DIRECTORY_PICTURES,
    Environment.DIRECTORY_MOVIES
)

// "volume:relative/path" for every empty folder below the media roots. Hidden (dot-prefixed)
// folders and folders containing .nomedia are skipped along with their subtrees.
suspend fun readEmptyAlbumDirectories(context: Context): Set<String> = withContext(Dispatchers.IO) {
    val volumes = context.getSystemService(StorageManager::class.java)
        ?: return@withContext emptySet<String>()
    buildSet {
        for (volume in volumes.storageVolumes) {
            val volumeName = volume.mediaStoreVolumeName ?: continue
            val root = runCatching { volume.directory?.canonicalFile }.getOrNull() ?: continue
            val queue = ArrayDeque<File>(mediaRoots.map { File(root, it) })
            while (queue.isNotEmpty()) {
                ensureActive()
                val dir = queue.removeFirst()
                // Only list folders whose canonical path is the folder itself, so symlinks are not followed.
                val children = runCatching {
                    if (dir.canonicalFile == dir) dir.listFiles() else null
                }.getOrNull() ?: continue
                if (children.any { it.name == ".nomedia" }) continue
                val albumPath = dir.relativeTo(root).invariantSeparatorsPath
                if (children.isEmpty() && albumPath !in mediaRoots) add("$volumeName:$albumPath")
                for (child in children) {
                    if (!child.name.startsWith('.') && runCatching { child.isDirectory }.getOrDefault(false)) {
                        queue.addLast(child)
                    }
                }
            }
        }
    }
}

// Renames an empty album's folder on disk to the destination path. Failures are ignored.
suspend fun renameEmptyAlbumDirectory(context: Context, album: MediaAlbum, destination: AlbumDestination): Unit =
    withContext(Dispatchers.IO) {
        val volume = context.getSystemService(StorageManager::class.java)
            ?.storageVolumes?.firstOrNull { it.mediaStoreVolumeName == album.volume } ?: return@withContext
        val directory = volume.directory ?: return@withContext
        runCatching {
            val root = directory.canonicalFile
            fun dir(path: String) = File(root, path.trimEnd(*charArrayOf()))
            val from = dir(album.path)
            val to = dir(destination.path)
            // Only a plain rename of an existing, empty folder within the same parent, never onto
            // an existing folder.
            if (from.parentFile != to.parentFile || from.canonicalFile != from || to.exists()) return@runCatching
            if (from.listFiles()?.isEmpty() != true) return@runCatching
            from.renameTo(to)
        }
    }
