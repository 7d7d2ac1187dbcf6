/*
 * Draws one row of an album list and the icon button used for its trailing action. CollectionRow
 * reads the content resolver during composition and hands it to a suspend loader that
 * BitmapPreview runs for the cover, so thumbnail decoding happens on the IO dispatcher. The name,
 * the optional star and the count sit in a column that takes the width left between the cover and
 * the action.
 */
package com.brivarel.xxphotos

import android.util.Size
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivarel.xxphotos.design.AppSymbol
import com.brivarel.xxphotos.design.BitmapPreview
import com.brivarel.xxphotos.design.SymbolIcon
import com.brivarel.xxphotos.media.Gallery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** An album list row: cover, name with its star, item count, and a trailing action. */
@Composable
internal fun CollectionRow(name: String, count: Int, cover: Gallery.Item?, starred: Boolean, action: @Composable () -> Unit) {
    // Read here because LocalContext can only be read during composition, not inside the suspend
    // loader below.
    val resolver = LocalContext.current.contentResolver
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty album shows only the background of the preview.
        BitmapPreview(cover?.uri() ?: name, null, Modifier.size(48.dp).clip(RoundedCornerShape(8.dp))) {
            // 144 px is the 48 dp box at a density of 3; loadThumbnail blocks on the provider,
            // hence the IO dispatcher, and with no cover the loader returns null.
            cover?.let { withContext(Dispatchers.IO) { resolver.loadThumbnail(it.uri(), Size(144, 144), null) } }
        }
        // Weight 1 takes all the width the cover and the action leave, so the action stays at the
        // end and a long name is ellipsized instead of pushing it out.
        Column(Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                if (starred) SymbolIcon(AppSymbol.STAR_FILLED, "已星标", MaterialTheme.colorScheme.primary, 14.dp)
                Text(name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text("$count", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        action()
    }
}

/**
 * Icon-only button: the label becomes the symbol's content description, the only text a screen
 * reader gets for it.
 */
@Composable
internal fun XActionButton(symbol: AppSymbol, label: String, onClick: () -> Unit) {
    IconButton(onClick) { SymbolIcon(symbol, label) }
}
