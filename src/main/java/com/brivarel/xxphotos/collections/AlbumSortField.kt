/*
 * Four sort fields, each with a fixed display label.
 */
package com.brivarel.xxphotos.collections

internal enum class AlbumSortField(val label: String) {
    DEFAULT("默认排序"),
    NAME("合集名称"),
    MODIFIED("修改时间"),
    PHOTO_COUNT("照片数量"),
}
