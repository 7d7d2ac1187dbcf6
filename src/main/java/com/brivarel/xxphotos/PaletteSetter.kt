package com.brivarel.xxphotos

import com.brivarel.xxphotos.design.AppPalette

/**
 * Forwards the selected color palette to the model.
 */
private class PaletteSetter(private val model: GalleryViewModel) : (AppPalette) -> Unit {
    /**
     * Passes the palette through unchanged and returns whatever setPalette returns.
     */
    override fun invoke(value: AppPalette) = model.setPalette(value)
}
