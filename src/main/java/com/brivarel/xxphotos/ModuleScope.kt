/*
 * Two scopes, each carrying a fixed display title string.
 */
package com.brivarel.xxphotos

internal enum class ModuleScope(val title: String) {
    PHOTOS("图库设置"),
    COLLECTIONS("合集设置"),
}
