/*
 * Click handler for a photo that toggles its selection in selection mode and otherwise opens it
 * within the list.
 */
package com.brivarel.xxphotos.photos

import androidx.compose.runtime.MutableState
import com.brivarel.xxphotos.media.Gallery

private class PhotoClickAction(
    private val toggle: () -> Unit,
    private val actions: PhotoActions,
    private val photo: Gallery.Item,
    private val photos: List<Gallery.Item>,
    private val selecting: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The mode is read at click time, so a mode change applies without rebuilding this object.
        if (selecting.value) {
            toggle()
        } else {
            actions.open(photo, photos)
        }
    }
}
