/*
 * Wraps a re-select callback in a Compose text button, drawn by calling the instance as a function
 * with a RowScope.
 */
package com.brivarel.xxphotos.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

private class ReselectTextButton(
    private val onReselect: () -> Unit,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // A click calls onReselect directly; the button holds no state of its own.
        TextButton(
            onClick = onReselect,
            content = { Text(text = "Re-select folder") },
        )
    }
}
