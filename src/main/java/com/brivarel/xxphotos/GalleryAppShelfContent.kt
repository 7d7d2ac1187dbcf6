/*
 * Draws a settings shelf around the base page's screen and, when an overlay is active, draws the
 * current page full-screen on top. The shelf opens only when requested, library access is granted
 * and the base page is Photos or Collections. It is marked covered while an overlay shows. Panel
 * callbacks write straight into the caller's MutableState holders, so changing the page, shelf,
 * tool or empty-album flag recomposes the caller.
 */
package com.brivarel.xxphotos

import android.content.SharedPreferences
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.brivarel.xxphotos.collections.AlbumSort
import com.brivarel.xxphotos.optimize.OptimizeTool

internal class GalleryAppShelfContent(
    private val library: LibraryState,
    private val basePage: Page,
    private val hasOverlay: Boolean,
    private val shelfOpen: MutableState<Boolean>,
    private val shelfScope: MutableState<ModuleScope>,
    private val photosSettingsScroll: ScrollState,
    private val collectionsSettingsScroll: ScrollState,
    private val settings: GalleryPreferences,
    private val model: GalleryViewModel,
    private val setAlbumSort: (AlbumSort) -> Unit,
    private val showEmptyAlbums: MutableState<Boolean>,
    private val collectionPrefs: SharedPreferences,
    private val optimizeTool: MutableState<OptimizeTool>,
    private val page: MutableState<Page>,
    private val albumSort: MutableState<AlbumSort>,
    private val screenContent: @Composable (Page) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Opening a tool sets the tool before switching to the Optimize page. The empty-albums
        // flag is both set in state and saved under "show_empty_albums" with apply(), which writes
        // in the background.
        ModuleSettingsShelf(
            open = shelfOpen.value && library.hasAccess && (
                basePage == Page.PHOTOS ||
                    basePage == Page.COLLECTIONS
                ),
            covered = hasOverlay,
            title = shelfScope.value.title,
            onClose = { shelfOpen.value = false },
            panel = {
                ModuleSettingsPanel(
                    scope = shelfScope.value,
                    scrollState = if (shelfScope.value == ModuleScope.PHOTOS) {
                        // Any scope other than PHOTOS uses the collections scroll state.
                        photosSettingsScroll
                    } else {
                        collectionsSettingsScroll
                    },
                    columns = settings.columns,
                    setColumns = model::setColumns,
                    sort = albumSort.value,
                    setSort = setAlbumSort,
                    showEmptyAlbums = showEmptyAlbums.value,
                    setShowEmptyAlbums = { value: Boolean ->
                        showEmptyAlbums.value = value
                        collectionPrefs.edit().putBoolean("show_empty_albums", value).apply()
                    },
                    openTool = { tool: OptimizeTool ->
                        optimizeTool.value = tool
                        page.value = Page.OPTIMIZE
                    },
                    openTrash = { page.value = Page.TRASH },
                    close = { shelfOpen.value = false },
                )
            },
            content = { screenContent(basePage) },
        )
        // The overlay is drawn after the shelf, so it sits above it and shows page.value while the
        // shelf keeps basePage underneath.
        if (hasOverlay) Surface(
            modifier = Modifier.fillMaxSize()
        ) { screenContent(page.value) }
    }
}
