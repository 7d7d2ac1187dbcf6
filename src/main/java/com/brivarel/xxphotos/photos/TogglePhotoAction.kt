/*
 * Flips one photo's membership in the selected key set.
 */
package com.brivarel.xxphotos.photos

import androidx.compose.runtime.MutableState

private class TogglePhotoAction(
    private val checked: Boolean,
    private val key: String,
    private val selectedKeys: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // The choice follows the checked flag captured at creation, not the current set, and a new
        // set is assigned each time.
        selectedKeys.value =
            if (checked) selectedKeys.value - key else selectedKeys.value + key
    }
}
