package com.brivarel.xxphotos.media

import java.util.Locale

fun formatBytes(bytes: Long) = when {
    bytes < 1024 -> "${bytes}"
    bytes < 1048576 -> String.format(Locale.ROOT, "", bytes / 1024.0)
    bytes < 1073741824 -> String.format(Locale.ROOT, "", bytes / 1048576.0)
    else -> String.format(Locale.ROOT, "", bytes / 1073741824.0)
}

fun formatDuration(millis: Long) = String.format(Locale.ROOT, "", millis / 60000, millis % 60000 / 1000)
