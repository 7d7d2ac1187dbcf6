/*
 * Renders the screen for the current Page and wires it to the shared view model, library state,
 * preferences and app commands. Screens navigate by writing to pageState, often after setting
 * albumIdState or viewerUriState first, so the caller recomposes with a different page. The values
 * that depend on the page, such as album, viewerIndex and viewer, arrive already resolved through
 * the constructor. Every browsing screen loads thumbnails through previewItem with the same model,
 * so they all share one preview path.
 */
package com.brivarel.xxphotos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import com.brivarel.xxphotos.collections.AlbumSort
import com.brivarel.xxphotos.collections.CollectionsScreen
import com.brivarel.xxphotos.media.Gallery
import com.brivarel.xxphotos.media.MediaAlbum
import com.brivarel.xxphotos.optimize.OptimizeScanCache
import com.brivarel.xxphotos.optimize.OptimizeTool
import com.brivarel.xxphotos.optimize.OptimizeToolScreen
import com.brivarel.xxphotos.photos.PhotoActions
import com.brivarel.xxphotos.photos.PhotosScreen
import com.brivarel.xxphotos.settings.AboutScreen
import com.brivarel.xxphotos.settings.SettingsScreen
import com.brivarel.xxphotos.viewer.MediaInfoScreen
import com.brivarel.xxphotos.viewer.ViewerActions
import com.brivarel.xxphotos.viewer.ViewerScreen

/**
 * Holds one snapshot of everything a page might need. Plain fields are fixed when the instance is
 * built, while the MutableState fields are read or written inside invoke, so Compose tracks those
 * reads when they happen during composition.
 */
internal class GalleryAppScreenContent(
    private val screen: Page,
    private val album: MediaAlbum?,
    private val library: LibraryState,
    private val settings: GalleryPreferences,
    private val model: GalleryViewModel,
    private val photoActions: PhotoActions,
    private val navigation: @Composable () -> Unit,
    private val openShelf: (ModuleScope) -> Unit,
    private val pageState: MutableState<Page>,
    private val albums: List<MediaAlbum>,
    private val albumIdState: MutableState<String?>,
    private val commands: AppCommands,
    private val optimizeScan: OptimizeScanCache,
    private val openViewer: (Gallery.Item, List<Gallery.Item>) -> Unit,
    private val version: String,
    private val viewerIndex: Int,
    private val viewerItems: List<Gallery.Item>,
    private val viewerUriState: MutableState<String?>,
    private val leaveViewer: () -> Unit,
    private val viewer: Gallery.Item?,
    private val photosScrollResetState: MutableIntState,
    private val albumSortState: MutableState<AlbumSort>,
    private val showEmptyAlbumsState: MutableState<Boolean>,
    private val collectionsScrollResetState: MutableIntState,
    private val optimizeToolState: MutableState<OptimizeTool>,
) {
    /**
     * Lets the caller use an instance like a composable function, as content(), and renders only
     * the branch that matches screen.
     */
    @Composable
    operator fun invoke() {
        when (screen) {
            Page.SETTINGS ->
                settings.run {
                    // Keyed on library.items, so the source statistics are computed again only
                    // when that list changes by equality, not on every recomposition.
                    val sourceStats = remember(library.items) { mediaSourceStats(library.items) }
                    // onReselect is a callback that calls requestMedia(true) only when
                    // library.limited is true; otherwise it is null.
                    SettingsScreen(
                        sources = sourceStats,
                        dark = dark,
                        palette = palette,
                        setDark = model::setDark,
                        setPalette = model::setPalette,
                        refresh = commands.refresh,
                        onReselect = library.limited.takeIf { it }?.let { { commands.requestMedia(true) } },
                        version = version,
                        brandLogo = painterResource(brandLogoRes(palette)),
                        openAbout = { pageState.value = Page.ABOUT },
                        navigation = navigation,
                    )
                }
            // Back always returns to SETTINGS, not to the previous page in a history, because this
            // is the only way into ABOUT shown here.
            Page.ABOUT ->
                AboutScreen(
                    version = version,
                    logo = painterResource(brandLogoRes(settings.palette)),
                    back = { pageState.value = Page.SETTINGS },
                    shareFeedback = commands.shareFeedback,
                )
            // openAlbum stores the id before switching to ALBUM, so albumIdState already holds the
            // chosen id when the page change triggers recomposition.
            Page.COLLECTIONS ->
                CollectionsScreen(
                    albums = albums,
                    loadPreview = { previewItem(model, it) },
                    openAlbum = { id: String -> albumIdState.value = id; pageState.value = Page.ALBUM },
                    createAlbum = commands.createAlbum,
                    mergeAlbums = commands.mergeAlbums,
                    deleteAlbums = commands.deleteAlbums,
                    renameAlbum = commands.renameAlbum,
                    refreshKey = model.albumIdRevision,
                    navigation = navigation,
                    openSettings = { openShelf(ModuleScope.COLLECTIONS) },
                    sort = albumSortState.value,
                    showEmptyAlbums = showEmptyAlbumsState.value,
                    scrollReset = collectionsScrollResetState.intValue,
                )
            // Back goes straight to PHOTOS whichever page opened the trash.
            Page.TRASH ->
                TrashScreen(
                    media = model.media,
                    cols = settings.columns,
                    operationRevision = model.operationRevision,
                    restore = commands.restore,
                    back = { pageState.value = Page.PHOTOS },
                )
            // The tool's trash action passes false as the second argument of commands.trash, while
            // the viewer's trash passes true.
            Page.OPTIMIZE -> {
                OptimizeToolScreen(
                    tool = optimizeToolState.value,
                    cache = optimizeScan,
                    media = library.items,
                    starred = settings.starredMedia,
                    loading = library.loading,
                    error = library.failed,
                    preview = { previewItem(model, it) },
                    openViewer = openViewer,
                    trash = { items -> commands.trash(items, false) },
                    refresh = commands.refresh,
                    back = { pageState.value = Page.PHOTOS },
                )
            }
            // PHOTOS and ALBUM share one grid. An ALBUM page whose album is still null renders
            // nothing until the caller supplies it.
            Page.PHOTOS, Page.ALBUM -> {
                // An album page shows nothing until its album is known.
                if (screen == Page.PHOTOS || album != null) {
                    // album is passed only on the ALBUM page, so PHOTOS gets null even when an
                    // album is set. The scroll counter works the same way: with a counter of 3,
                    // PHOTOS receives 3 and ALBUM always receives 0, so an album grid never takes
                    // the photos reset.
                    PhotosScreen(
                        items = library.items,
                        starredMedia = settings.starredMedia,
                        columns = settings.columns,
                        loading = library.loading,
                        failed = library.failed,
                        thumbnail = { previewItem(model, it) },
                        actions = photoActions,
                        navigation = navigation,
                        onBrowse = { openShelf(ModuleScope.PHOTOS) },
                        album = album.takeIf { screen == Page.ALBUM },
                        onBack = { pageState.value = Page.COLLECTIONS },
                        operationRevision = model.operationRevision,
                        scrollReset = photosScrollResetState.intValue.takeIf { screen == Page.PHOTOS } ?: 0,
                    )
                }
            }
            Page.VIEWER -> {
                // A negative index, such as -1, returns from invoke and leaves the viewer blank
                // for this composition, so ViewerScreen never gets an invalid initialPage.
                val index = viewerIndex.takeIf { it >= 0 } ?: return
                // Each page change records the item's uri string in viewerUriState. showInfo
                // writes the same value before switching to INFO, so the info page shows the item
                // currently on screen.
                ViewerScreen(
                    items = viewerItems,
                    initialPage = index,
                    starredMedia = settings.starredMedia,
                    preview = { previewItem(model, it) },
                    onPageChanged = { viewerUriState.value = it.uri().toString() },
                    actions = ViewerActions(
                        back = leaveViewer,
                        showInfo = { viewerUriState.value = it.uri().toString(); pageState.value = Page.INFO },
                        share = { commands.share(listOf(it)) },
                        toggleStar = { commands.toggleStar(listOf(it)) },
                        edit = commands.edit,
                        trash = { commands.trash(listOf(it), true) },
                        openExternal = commands.openExternal,
                    ),
                )
            }
            Page.INFO -> {
                // A null viewer item renders nothing. Back returns to VIEWER, where viewerIndex
                // decides which page is shown again.
                val item = viewer ?: return
                MediaInfoScreen(item, back = { pageState.value = Page.VIEWER })
            }
        }
    }
}
