/*
 * Sets a photo's accessibility semantics, with its name as the description and its checked state
 * only during selection.
 */
package com.brivarel.xxphotos.photos

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import com.brivarel.xxphotos.media.Gallery

private class PhotoContentDescription(
    private val photo: Gallery.Item,
    private val checked: Boolean,
    private val selecting: MutableState<Boolean>
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = photo.name()
        // Outside selection mode the selected property is left unset rather than set to false.
        if (selecting.value) {
            semantics.selected = checked
        }
    }
}
