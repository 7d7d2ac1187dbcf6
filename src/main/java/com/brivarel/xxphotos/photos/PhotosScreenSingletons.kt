/*
 * Holds one shared composable lambda, usable in a row scope, that shows the fixed cancel text.
 */
package com.brivarel.xxphotos.photos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object PhotosScreenSingletons {
    internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text("取消")
    }

}
