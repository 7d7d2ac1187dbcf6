package com.brivarel.xxphotos.photos

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.brivarel.xxphotos.design.Header
import com.brivarel.xxphotos.design.HeaderMenuButton

@Composable
internal fun PhotosScreenHeader(
    typeState: MutableState<MediaType>,
    showingStarsState: MutableState<Boolean>,
    scrollToTop: () -> Unit,
    openModuleSettings: () -> Unit
) {
    Header({
        val type = typeState.value
        // While the stars view is shown no type tab is passed, so none appears selected.
        val shownType = if (showingStarsState.value) null else type
        val showingStars = showingStarsState.value
        GalleryTypeTabs(shownType, showingStars, { selectedType ->
            if (typeState.value != selectedType || showingStarsState.value) {
                // Runs only when the type changes or the stars view is left; tapping the current
                // tab again does not reset, it only scrolls to the top.
                typeState.value = selectedType
                showingStarsState.value = false
            }
            scrollToTop()
        }, {
            // A second tap while the stars view is already shown only scrolls to the top.
            showingStarsState.value = true
            scrollToTop()
        })
    }, menu = {
        HeaderMenuButton("图库设置", openModuleSettings)
    })
    HorizontalDivider(thickness = 0.5.dp)
}
