/*
 * Lists the optimize tools, each with a display label and description.
 */
package com.brivarel.xxphotos.optimize

enum class OptimizeTool(
    val label: String,
    val description: String
) {
    DUPLICATE("重复图片", "文件内容一致，每组保留时间最早的一张"),
    LARGE("大图检测", "查找超过 10 MiB 的图片")
}
