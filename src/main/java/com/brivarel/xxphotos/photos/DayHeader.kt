/*
 * Draws a grid cell's day heading as a label built from the date.
 */
package com.brivarel.xxphotos.photos

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.brivarel.xxphotos.media.MediaAlbum
import java.time.LocalDate

@Composable
internal fun LazyGridItemScope.DayHeader(date: LocalDate, today: LocalDate, album: MediaAlbum?) {
    // Only whether an album is present reaches the text, not the album itself.
    val text = dayText(date, today, album != null)
    DayLabel(text)
}
