/*
 * Adds a select-all or clear toggle and a details button to a row of optimize results. The
 * selection is kept in the shared checked state as a set of item URI strings, the same ids that
 * OptimizeResultItem adds and removes one at a time.
 */
package com.brivarel.xxphotos.optimize

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brivarel.xxphotos.media.Gallery

@Composable
internal fun RowScope.OptimizeResultHeader(
    checked: MutableState<Set<String>>,
    selected: List<Gallery.Item>,
    findings: List<Finding>,
    ready: Boolean,
    details: () -> Unit
) {
    // Clears the selection, or selects every finding when nothing is selected yet.
    val onSelectAll = {
        checked.value = if (selected.isNotEmpty()) emptySet() else
            findings.map { finding ->
                finding.item.uri().toString()
            }.toSet()
    }
    // Enabled only once ready and when there is at least one finding. Whether it clears or selects
    // all depends on selected, not on checked.value, so the caller must keep the two consistent.
    TextButton(
        onClick = onSelectAll,
        enabled = ready && findings.isNotEmpty(),
        content = { Text(if (selected.isNotEmpty()) "清空" else "全选") }
    )
    IconButton(onClick = details, content = moreIcon)
}
