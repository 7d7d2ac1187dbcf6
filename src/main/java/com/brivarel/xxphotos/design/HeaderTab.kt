/*
 * Draws a text tab for a header row, marking the selected tab with bold weight, the stronger
 * onSurface color and a slight enlargement of the label. HeaderTab animates that enlargement and
 * passes the current value into HeaderTabLabel. HeaderTabLabel can also be used alone with a fixed
 * scale taken from selected. Both pick the same color for a given selected value, so an optional
 * star and the label always match.
 */
package com.brivarel.xxphotos.design

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Selected labels are drawn 7% larger. Scale only changes drawing, not layout, so a 100 px label
 * paints across about 107 px without pushing its neighbours aside.
 */
private const val selectedHeaderTabScale = 1.07f

@Composable
fun HeaderTabLabel(label: String, selected: Boolean, scale: Float = if (selected) selectedHeaderTabScale else 1f) {
    val colors = MaterialTheme.colorScheme
    Text(
        label,
        Modifier.scale(scale),
        color = if (selected) colors.onSurface else colors.onSurfaceVariant,
        fontSize = 16.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        maxLines = 1,
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HeaderTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    starred: Boolean = false,
    onLongClick: (() -> Unit)? = null,
) {
    val colors = MaterialTheme.colorScheme
    val content = if (selected) colors.onSurface else colors.onSurfaceVariant
    // When selected flips, the scale moves between 1 and 1.07 over 180 ms instead of jumping.
    val contentScale by animateFloatAsState(
        targetValue = if (selected) selectedHeaderTabScale else 1f,
        animationSpec = tween(durationMillis = 180),
        label = "headerTabScale",
    )
    // The 22 dp end padding separates this tab from the next one. Because it is applied after
    // combinedClickable, that gap is still part of the tab's clickable area.
    Row(
        Modifier
            .heightIn(min = 48.dp)
            // Selection only changes label weight and scale; the tab's own geometry stays fixed.
            .semantics { this.selected = selected }
            .combinedClickable(enabled = enabled, role = Role.Tab, onLongClick = onLongClick, onClick = onClick)
            .padding(start = 0.dp, end = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The optional 14 dp star uses the label's color and sits 4 dp before the text.
        if (starred) SymbolIcon(AppSymbol.STAR_FILLED, "已星标", content, 14.dp)
        HeaderTabLabel(label, selected, contentScale)
    }
}
