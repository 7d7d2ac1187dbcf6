package com.brivarel.xxphotos

/**
 * Forwards dark mode changes to the model.
 */
private class DarkModeSetter(private val model: GalleryViewModel) : (Boolean) -> Unit {
    /**
     * Passes the value through unchanged and returns whatever setDark returns.
     */
    override fun invoke(value: Boolean) = model.setDark(value)
}
