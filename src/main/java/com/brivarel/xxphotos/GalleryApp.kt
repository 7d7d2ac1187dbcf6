/*
 * Hosts the whole gallery UI and owns its navigation state: current page, last tab, the page the
 * viewer was opened from, shelf state, viewer uri and album id, mostly in rememberSaveable so they
 * survive recreation. Library and preferences are read from the view model, and derived lists such
 * as albums and viewer items are recomputed with remember keyed on the library. Local callbacks
 * like openViewer, clearViewer, selectPage and moveOrPrompt change that state, and they are handed
 * down with the raw State holders to GalleryAppScreenContent and GalleryAppShelfContent. Those two
 * are called and their returned composables invoked at once. Two effects repair the state when
 * items vanish, are trashed, or media access is lost.
 */
package com.brivarel.xxphotos

import android.content.Context
import android.os.SystemClock
import android.view.ViewConfiguration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brivarel.xxphotos.collections.AlbumSort
import com.brivarel.xxphotos.collections.starredAlbumIds
import com.brivarel.xxphotos.design.Action
import com.brivarel.xxphotos.design.ActionBar
import com.brivarel.xxphotos.design.AppPalette
import com.brivarel.xxphotos.design.AppSymbol
import com.brivarel.xxphotos.design.SheetButton
import com.brivarel.xxphotos.design.SheetField
import com.brivarel.xxphotos.design.SheetOption
import com.brivarel.xxphotos.design.XPhotosSheet
import com.brivarel.xxphotos.design.XPhotosTheme
import com.brivarel.xxphotos.media.AlbumDestination
import com.brivarel.xxphotos.media.Gallery
import com.brivarel.xxphotos.media.MediaAlbum
import com.brivarel.xxphotos.media.albumPath
import com.brivarel.xxphotos.media.mediaAlbums
import com.brivarel.xxphotos.media.validAlbumName
import com.brivarel.xxphotos.optimize.OptimizeScanCache
import com.brivarel.xxphotos.optimize.OptimizeTool
import com.brivarel.xxphotos.photos.MediaType
import com.brivarel.xxphotos.photos.PhotoActions
import com.brivarel.xxphotos.settings.MediaSourceStat

/**
 * Root composable; bars is invoked on every recomposition with (dark, fullscreen) so the host can
 * style the system bars to match the current page.
 */
@Composable
fun GalleryApp(
    model: GalleryViewModel,
    commands: AppCommands,
    bars: @Composable (Boolean, Boolean) -> Unit
) {
    val library = model.library
    val preferences = model.preferences
    // Kept as a State object as well as a delegate because pageState itself is passed to the
    // screen and shelf content, which can change the page directly.
    val pageState = rememberSaveable { mutableStateOf(Page.PHOTOS) }
    var page by pageState
    // Last tab chosen through selectPage; back from Settings returns here, and the Settings button
    // does not update it.
    var tabPage by rememberSaveable { mutableStateOf(Page.PHOTOS) }
    // Page the viewer was opened from; clearViewer returns to it and basePage uses it to keep the
    // right tab beneath the viewer.
    var viewerStartPage by rememberSaveable { mutableStateOf(Page.PHOTOS) }
    val optimizeToolState = rememberSaveable { mutableStateOf(OptimizeTool.DUPLICATE) }
    val shelfOpenState = rememberSaveable { mutableStateOf(false) }
    var shelfOpen by shelfOpenState
    val shelfScopeState = rememberSaveable { mutableStateOf(ModuleScope.PHOTOS) }
    var shelfScope by shelfScopeState
    val photosSettingsScroll = rememberScrollState()
    val collectionsSettingsScroll = rememberScrollState()
    // Only changes of these counters matter: a double tap bumps one so the matching tab can scroll
    // to the top.
    val photosReselectState = rememberSaveable { mutableIntStateOf(0) }
    var photosReselect by photosReselectState
    val collectionsReselectState = rememberSaveable { mutableIntStateOf(0) }
    var collectionsReselect by collectionsReselectState
    // Stored as a String so it can be saved; it is matched against item.uri.toString().
    val viewerUriState = rememberSaveable { mutableStateOf<String?>(null) }
    var viewerUri by viewerUriState
    val albumIdState = rememberSaveable { mutableStateOf<String?>(null) }
    val albumId by albumIdState
    val albums = remember(library.items, library.albumIds) {
        mediaAlbums(library.items, library.albumIds)
    }
    // Null when no album is selected or the id is no longer among albums; the effect below then
    // leaves the album page.
    val album = remember(albums, albumId) { albums.firstOrNull { it.id == albumId } }
    // Screens save their state in this holder under keys; removing "VIEWER" discards the viewer's
    // saved state so each opening starts fresh.
    val viewerHolder = rememberSaveableStateHolder()
    val appContext = LocalContext.current.applicationContext
    val optimizeScan = remember(appContext) { OptimizeScanCache(appContext) }
    val collectionPrefs = remember(appContext) { appContext.getSharedPreferences("gallery", Context.MODE_PRIVATE) }
    // Restores the saved sort by enum name, and a missing or unknown name falls back to DEFAULT;
    // after first creation the saved instance state wins over preferences.
    val albumSortState = rememberSaveable {
        mutableStateOf(
            AlbumSort.entries.firstOrNull { option ->
                option.name == collectionPrefs.getString("album_sort", null)
            } ?: AlbumSort.DEFAULT
        )
    }
    var albumSort by albumSortState
    // Updates the on-screen sort and persists it together; apply() writes the preference
    // asynchronously.
    val setAlbumSort: (AlbumSort) -> Unit = { value ->
        albumSort = value
        collectionPrefs.edit().putString("album_sort", value.name).apply()
    }
    // Defaults to showing empty albums when the preference has never been written.
    val showEmptyAlbumsState = rememberSaveable {
        mutableStateOf(collectionPrefs.getBoolean("show_empty_albums", true))
    }
    // A null versionName or a lookup exception both end up as an empty string.
    val appVersion = remember(appContext) {
        runCatching {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        }.getOrNull().orEmpty()
    }
    // Non-null while the move sheet is shown; plain remember, so an open sheet is not restored
    // after recreation.
    var moveDraft by remember { mutableStateOf<List<Gallery.Item>?>(null) }
    val cinematic = page == Page.VIEWER || page == Page.INFO
    // Evaluates as dark preference OR (access AND viewer/info), so the viewer and info pages are
    // always dark once media is accessible.
    val dark = preferences.dark || library.hasAccess && cinematic
    // Only the viewer goes edge to edge; the info page keeps its insets.
    val fullscreen = library.hasAccess && page == Page.VIEWER

    bars(dark, fullscreen)

    // Drops the viewer's saved state, uri and session, then returns to the page the viewer was
    // opened from.
    val clearViewer: () -> Unit = {
        viewerHolder.removeState("VIEWER")
        viewerUri = null
        model.viewerSession = null
        page = viewerStartPage
    }

    val viewerSession = model.viewerSession
    // The viewer pages through the session it was opened with, resolved against the current library.
    val viewerItems: List<Gallery.Item> = remember(library.items, cinematic, viewerSession, album, viewerStartPage) {
        // Outside the viewer the list stays empty so no mapping work is done; without a session
        // the album's items or the whole library are paged.
        when {
            !cinematic -> emptyList()
            viewerSession == null -> if (viewerStartPage == Page.ALBUM) album?.items ?: emptyList() else library.items
            else -> {
                // Looking items up by uri drops session entries that have left the library and
                // picks up the current Item objects.
                val byUri = library.items.associateBy { it.uri }
                viewerSession.mapNotNull { byUri[it.uri] }
            }
        }
    }
    // -1 when the uri is missing, and getOrNull(-1) then makes viewer null.
    val viewerIndex = remember(viewerItems, viewerUri) {
        viewerItems.indexOfFirst { it.uri.toString() == viewerUri }
    }
    val viewer = viewerItems.getOrNull(viewerIndex)

    // Re-runs whenever a key changes, including operationRevision after an operation. Example: the
    // viewer shows item X, X is trashed, the revision changes, the consumed uri equals viewerUri
    // and the viewer closes. A missing viewer only closes it once loading has finished, so a
    // reload does not eject the user.
    LaunchedEffect(cinematic, viewer, library.loading, library.hasAccess, model.operationRevision) {
        val trashed = model.consumeTrashedUri()
        if (cinematic && library.hasAccess && (!library.loading && viewer == null || trashed?.toString() == viewerUri)) {
            clearViewer()
        }
        // Losing access resets navigation so the onboarding screen starts from Photos with nothing
        // open.
        if (!library.hasAccess) {
            page = Page.PHOTOS
            shelfOpen = false
            viewerUri = null
            model.viewerSession = null
        }
    }
    LaunchedEffect(page, album, library.loading) {
        // Handles an album that disappeared (or never resolved) once loading completes by falling
        // back to Collections.
        if (page == Page.ALBUM && album == null && !library.loading) page = Page.COLLECTIONS
    }

    // Disabled on Photos and without access, so back there goes to the system. Album goes to
    // Collections, Viewer closes via clearViewer, Info goes to Viewer, About to Settings, Settings
    // to the last tab, and any other page to Photos.
    BackHandler(library.hasAccess && page != Page.PHOTOS) {
        when (page) {
            Page.ALBUM -> page = Page.COLLECTIONS
            Page.VIEWER -> clearViewer()
            Page.INFO -> page = Page.VIEWER
            Page.ABOUT -> page = Page.SETTINGS
            Page.SETTINGS -> page = tabPage
            else -> page = Page.PHOTOS
        }
    }

    // The order matters: viewerStartPage must be captured before page becomes VIEWER, and the old
    // saved state is cleared before the new session is set.
    val openViewer: (Gallery.Item, List<Gallery.Item>) -> Unit = { item, session ->
        viewerHolder.removeState("VIEWER")
        model.viewerSession = session
        viewerStartPage = page
        viewerUri = item.uri.toString()
        page = Page.VIEWER
    }

    // An empty selection goes straight to commands.move with a null destination; otherwise the
    // album picker sheet opens.
    val moveOrPrompt: (List<Gallery.Item>) -> Unit = { items ->
        if (items.isEmpty()) {
            commands.move(items, null)
        } else {
            moveDraft = items
        }
    }

    // Trash from photo actions always passes false as the second argument.
    val photoActions = PhotoActions(openViewer, commands.toggleStar, moveOrPrompt, { commands.trash(it, false) })
    // Remember the previous tab tap so selectPage can detect a double tap.
    var lastPage by remember { mutableStateOf<Page?>(null) }
    var lastTapAt by remember { mutableLongStateOf(0L) }
    // A double tap on the current tab asks that tab to scroll back to the top.
    val selectPage: (Page) -> Unit = { next ->
        val now = SystemClock.uptimeMillis()
        val doubleTapped = next == page && next == lastPage && now - lastTapAt <= ViewConfiguration.getDoubleTapTimeout()
        shelfOpen = false
        page = next
        tabPage = next
        if (doubleTapped) {
            // selectPage is only called with PHOTOS or COLLECTIONS, so the else branch is the
            // Collections tab.
            if (next == Page.PHOTOS) {
                photosReselect += 1
            } else {
                collectionsReselect += 1
            }
            // Clearing lastPage makes a third quick tap start a new pair instead of firing again.
            lastPage = null
        } else {
            lastPage = next
            lastTapAt = now
        }
    }
    // Opens the shelf for the given module scope.
    val openModule: (ModuleScope) -> Unit = { scope ->
        shelfScope = scope
        shelfOpen = true
    }

    val navigation: @Composable () -> Unit = {
        ActionBar(
            listOf(
                Action(AppSymbol.IMAGE, "图库", onClick = { selectPage(Page.PHOTOS) }),
                Action(AppSymbol.COLLECTIONS, "合集", onClick = { selectPage(Page.COLLECTIONS) }),
                Action(AppSymbol.SETTINGS, "设置", onClick = { page = Page.SETTINGS })
            ),
            when (page) {
                // Highlighted index follows the action order; pages other than Collections and
                // Settings highlight Photos.
                Page.COLLECTIONS -> 1
                Page.SETTINGS -> 2
                else -> 0
            }
        )
    }

    // Albums and the optimize/trash pages are drawn over the tab they belong to.
    val basePage = when {
        // Example: the viewer opened from an album keeps Collections as the base tab while the
        // viewer covers it.
        library.hasAccess && (page == Page.ALBUM || cinematic && viewerStartPage == Page.ALBUM) -> Page.COLLECTIONS
        // Trash and Optimize count as overlays only while the shelf is open; otherwise they are
        // drawn as the base page themselves.
        library.hasAccess && shelfOpen && (page == Page.TRASH || page == Page.OPTIMIZE ||
            cinematic && viewerStartPage == Page.OPTIMIZE) -> Page.PHOTOS
        else -> page
    }
    // True when the page must be drawn on top of basePage.
    val hasOverlay = basePage != page

    // The fullscreen viewer skips safe-drawing padding so media reaches the screen edges; every
    // other screen stays inside the insets.
    val content: @Composable (Page) -> Unit = { screen ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(if (screen == Page.VIEWER && fullscreen) Modifier else Modifier.windowInsetsPadding(WindowInsets.safeDrawing))
        ) {
            // Without media access every screen slot shows onboarding instead of content.
            if (!library.hasAccess) {
                Onboarding(preferences.palette, commands.requestMedia)
            } else {
                // Each album gets its own key so its saved state such as scroll is kept per album;
                // other screens are keyed by their page name.
                viewerHolder.SaveableStateProvider(if (screen == Page.ALBUM) "ALBUM:$albumId" else screen.name) {
                    GalleryAppScreenContent(
                        screen = screen,
                        album = album,
                        library = library,
                        settings = preferences,
                        model = model,
                        photoActions = photoActions,
                        navigation = navigation,
                        openShelf = openModule,
                        pageState = pageState,
                        albums = albums,
                        albumIdState = albumIdState,
                        commands = commands,
                        optimizeScan = optimizeScan,
                        openViewer = openViewer,
                        version = appVersion,
                        viewerIndex = viewerIndex,
                        viewerItems = viewerItems,
                        viewerUriState = viewerUriState,
                        leaveViewer = clearViewer,
                        viewer = viewer,
                        photosScrollResetState = photosReselectState,
                        albumSortState = albumSortState,
                        showEmptyAlbumsState = showEmptyAlbumsState,
                        collectionsScrollResetState = collectionsReselectState,
                        optimizeToolState = optimizeToolState,
                    )()
                }
            }
        }
    }

    // The move sheet sits inside the theme so it follows the dark mode and palette.
    XPhotosTheme(dark, preferences.palette) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxSize()) {
                // The shelf holds the base tab as its content, and the overlay page is drawn after
                // the shelf so it covers both.
                GalleryAppShelfContent(
                    library = library,
                    basePage = basePage,
                    hasOverlay = hasOverlay,
                    shelfOpen = shelfOpenState,
                    shelfScope = shelfScopeState,
                    photosSettingsScroll = photosSettingsScroll,
                    collectionsSettingsScroll = collectionsSettingsScroll,
                    settings = preferences,
                    model = model,
                    setAlbumSort = setAlbumSort,
                    showEmptyAlbums = showEmptyAlbumsState,
                    collectionPrefs = collectionPrefs,
                    optimizeTool = optimizeToolState,
                    page = pageState,
                    albumSort = albumSortState,
                    screenContent = content,
                )()
            }
        }
        // Shown while moveDraft holds items; every close or move path resets moveDraft to null.
        moveDraft?.let { items ->
            val starred = remember(albums, items) { starredAlbumIds(appContext, albums) }
            // sortedWith is stable, so starred albums come first and each group keeps its original
            // order.
            val ordered = remember(albums, starred) { albums.sortedWith(compareByDescending<MediaAlbum> { it.id in starred }) }
            // Null when the items span several storage volumes, which blocks creating a new album.
            val source = remember(items) { items.map { it.volume }.distinct().singleOrNull() }
            MoveAlbumSheet(
                albums = ordered,
                starred = starred,
                source = source,
                onClose = { moveDraft = null },
                onMove = { destination -> moveDraft = null; commands.move(items, destination) },
                onCreateAndMove = { destination -> moveDraft = null; commands.moveToNewAlbum(items, destination) }
            )
        }
    }
}

/**
 * Stats come in a fixed order of four media types; sizes below zero count as zero so they cannot
 * lower a total.
 */
internal fun mediaSourceStats(items: List<Gallery.Item>): List<MediaSourceStat> =
    listOf(MediaType.ALL, MediaType.PHOTO, MediaType.SCREENSHOT, MediaType.VIDEO).map { type ->
        val matching = items.filter { type.matches(it) }
        MediaSourceStat(type.label, matching.size, matching.sumOf { it.bytes.coerceAtLeast(0L) })
    }

/**
 * An exhaustive when expression, so a new palette entry does not compile until it gets a logo
 * here.
 */
internal fun brandLogoRes(palette: AppPalette): Int = when (palette) {
    AppPalette.PURPLE -> R.drawable.logo
    AppPalette.BLUE -> R.drawable.logo_blue
    AppPalette.ORANGE -> R.drawable.logo_orange
}

/**
 * Shows either the album list or a create-album form, switched by creating.
 */
@Composable
private fun MoveAlbumSheet(
    albums: List<MediaAlbum>,
    starred: Set<String>,
    source: String?,
    onClose: () -> Unit,
    onMove: (AlbumDestination) -> Unit,
    onCreateAndMove: (AlbumDestination) -> Unit
) {
    var creating by rememberSaveable { mutableStateOf(false) }
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()

    if (creating) {
        var name by rememberSaveable { mutableStateOf("") }
        val trimmed = name.trim()
        // The duplicate check compares the target path ignoring case and a trailing slash, only
        // among albums on the same volume.
        val target = albumPath(trimmed)
        val duplicate = albums.any { it.volume == source && it.path.equals(target.trimEnd('/'), true) }
        // Errors are checked in priority order; a blank name shows no error but still leaves the
        // create button disabled.
        val error = when {
            source == null -> "请选择同一存储卷上的媒体"
            duplicate -> "同名合集已存在"
            name.isNotBlank() && !validAlbumName(trimmed) -> "请输入有效的合集名称"
            else -> null
        }
        XPhotosSheet("新建合集", onDismiss = { creating = false }) {
            // An edit that would exceed 50 characters is rejected whole rather than truncated. The
            // field is not marked red for the mixed-volume error, though the message still
            // appears.
            SheetField(name, { if (it.length <= 50) name = it }, "合集名称", isError = error != null && source != null)
            if (error != null) Text(
                error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp)
            )
            Spacer(Modifier.height(16.dp))
            // Enabled only with no error, a valid trimmed name and a single source volume; the
            // click re-checks source.
            SheetButton(
                "创建并移动",
                { source?.let { onCreateAndMove(AlbumDestination(it, target)) } },
                error == null && validAlbumName(trimmed) && source != null
            )
            TextButton({ creating = false }, Modifier.align(Alignment.CenterHorizontally)) { Text("取消") }
        }
        // Returning here keeps the album list sheet from being drawn under the form.
        return
    }

    // Sheet scrolling is off because the LazyColumn below scrolls itself, capped at 360 dp.
    XPhotosSheet("移动到合集", onDismiss = onClose, scrollable = false) {
        SheetOption("新建合集", AppSymbol.ADD, onClick = { creating = true })
        androidx.compose.material3.HorizontalDivider()
        LazyColumn(state = listState, modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
            // Album ids serve as stable keys for the list items.
            items(albums, key = { it.id }) { album ->
                CollectionRow(
                    name = album.name,
                    count = album.count,
                    cover = album.cover,
                    starred = album.id in starred,
                    action = {
                        XActionButton(AppSymbol.FOLDER, "移至此合集", onClick = { onMove(AlbumDestination(album.volume, album.path)) })
                    }
                )
            }
        }
    }
}

@Composable
private fun Onboarding(palette: AppPalette, requestMedia: (Boolean) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // A minimum height equal to the box lets the centred arrangement work when content fits,
        // while verticalScroll takes over when it does not.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).heightIn(min = maxHeight)
                .padding(horizontal = 26.dp, vertical = 34.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painterResource(brandLogoRes(palette)),
                "X相册",
                Modifier.size(70.dp)
            )
            Text(
                "欢迎来到 X相册",
                Modifier.padding(top = 22.dp, bottom = 16.dp),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Text(
                "为了帮你更高效地管理照片和相册，\n需要读取设备上的媒体文件。\n全部在本机处理，不上传。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            // Continue passes false to requestMedia and the later button passes true.
            Button({ requestMedia(false) }, Modifier.fillMaxWidth().padding(top = 28.dp)) {
                Text("允许访问并继续")
            }
            TextButton({ requestMedia(true) }, Modifier.fillMaxWidth()) { Text("稍后再说") }
        }
    }
}
