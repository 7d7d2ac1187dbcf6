/*
 * Starts selection mode with this photo as the only selected key.
 */
package com.brivarel.xxphotos.photos

import androidx.compose.runtime.MutableState
import kotlin.collections.setOf

private class SelectPhotoAction(
    private val key: String,
    private val selectedKeys: MutableState<Set<String>>,
    private val selecting: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A fresh one-element set drops any keys selected earlier.
        selectedKeys.value = setOf(key)
        selecting.value = true
    }
}
