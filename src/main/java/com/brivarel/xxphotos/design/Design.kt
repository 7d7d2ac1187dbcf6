/*
 * Builds the app's Material 3 theme and the shared Compose pieces that screens are made from:
 * headers, a tab bar, scrolling choice chips, a selection badge, an empty-state message, an async
 * bitmap preview and a divider. XPhotosTheme chooses a light or graded dark base scheme, then
 * overlays the primary and secondary roles with colors from an AppPalette. Every component reads
 * its colors from MaterialTheme.colorScheme, so it must be composed inside XPhotosTheme to pick up
 * the palette accent. The string Header chooses a typography and then delegates to the slot
 * Header, which does all of the layout.
 */
package com.brivarel.xxphotos.design

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Horizontal padding of the header Row. The title Box adds PageHorizontalPadding minus this value,
 * so a title starts 10 + 6 = 16dp from the edge, in line with page content.
 */
private val headerInset = 10.dp
/**
 * Public so screens can indent their content to the same 16dp line as header titles.
 */
val PageHorizontalPadding = 16.dp

@Composable
fun XPhotosTheme(dark: Boolean, palette: AppPalette, content: @Composable () -> Unit) {
  val light = lightColorScheme(
    background = Color.White,
    surface = Color.White,
    onSurface = Color(0xFF0B0B0D),
    surfaceVariant = Color(0xFFF5F6F8),
    onSurfaceVariant = Color(0xFF666B73),
    outlineVariant = Color(0xFFE9E9ED),
    surfaceBright = Color.White,
    surfaceContainerHighest = Color(0xFFEBEDF0),
  )
  val darkGraded = darkColorScheme(
    background = Color(0xFF202124),
    onBackground = Color(0xFFE8EAED),
    surface = Color(0xFF2B2D30),
    onSurface = Color(0xFFE8EAED),
    surfaceVariant = Color(0xFF393D42),
    onSurfaceVariant = Color(0xFFB9BEC6),
    outline = Color(0xFF8A919B),
    outlineVariant = Color(0xFF494E55),
    surfaceBright = Color(0xFF32353A),
    surfaceContainer = Color(0xFF34373C),
    surfaceContainerHigh = Color(0xFF393D42),
    surfaceContainerHighest = Color(0xFF41454B),
    surfaceContainerLow = Color(0xFF303237),
    surfaceContainerLowest = Color(0xFF25272A),
    surfaceDim = Color(0xFF2B2D30),
  )
  // Only surface, background and outline roles differ between the two bases. The accent roles come
  // from the palette below.
  val base = if (dark) darkGraded else light
  // Primary and secondary both take the same palette accent for the current mode. inversePrimary
  // asks the palette for the opposite mode's accent, so in dark mode it gets
  // palette.accent(false).
  MaterialTheme(
    colorScheme = base.copy(
      primary = palette.accent(dark),
      onPrimary = palette.onAccent(dark),
      primaryContainer = palette.container(dark),
      onPrimaryContainer = palette.onContainer(dark),
      inversePrimary = palette.accent(!dark),
      secondary = palette.accent(dark),
      onSecondary = palette.onAccent(dark),
      secondaryContainer = palette.container(dark),
      onSecondaryContainer = palette.onContainer(dark),
    ),
    content = content,
  )
}

// ── Components ───────────────────────────────────────────────────────────────

@Composable
fun SymbolIcon(symbol: AppSymbol, contentDescription: String? = null, tint: Color = MaterialTheme.colorScheme.onSurface, size: Dp = 22.dp) {
  // The painter comes from the symbol's drawable and is drawn at a fixed square size. The default
  // tint is read from the theme that is current when the icon is composed.
  Icon(painterResource(symbol.drawable), contentDescription, Modifier.size(size), tint = tint)
}

/** Title row: a large bold title, or a 20sp semibold single-line title when a back action is shown. */
@Composable
fun Header(title: String, onBack: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}) {
  // With no back action, the title is bold headlineSmall and may wrap. With a back action, it is a
  // 20sp semibold titleLarge held to one line with an ellipsis, so a long title cannot push the
  // actions out of the row.
  Header(
    title = {
      if (onBack == null) Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
      else Text(title, style = MaterialTheme.typography.titleLarge, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    },
    onBack = onBack,
    actions = actions,
  )
}

@Composable
fun Header(title: @Composable () -> Unit, onBack: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}) {
  // The 56dp minimum keeps the header the same height whether or not a back button or actions are
  // present.
  Row(
    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = headerInset),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The back button appears only when onBack is non-null, and it is placed before the title.
    if (onBack != null) IconButton(onClick = onBack) { SymbolIcon(AppSymbol.ARROW_BACK, "Back") }
    // weight(1f) gives the title all remaining width, so the actions that follow always sit at the
    // end of the row.
    Box(Modifier.weight(1f).padding(start = PageHorizontalPadding - headerInset)) {
      title()
    }
    actions()
  }
}

/** Header with a tabs slot in place of the title and a menu slot at the end. */
@Composable
fun Header(tabs: @Composable () -> Unit, menu: @Composable RowScope.() -> Unit) = Header(title = tabs, actions = menu)

@Composable
fun HeaderMenuButton(label: String, onClick: () -> Unit, enabled: Boolean = true) {
  // Menu glyph aligned to the end of the button.
  IconButton(onClick = onClick, enabled = enabled) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
    // The glyph uses the same onSurfaceVariant tint as unselected tab icons.
    SymbolIcon(AppSymbol.MENU, label, navigationIconColor())
  } }
}

@Composable
private fun navigationIconColor(): Color = MaterialTheme.colorScheme.onSurfaceVariant

@Composable
fun SelectionBadge(selected: Boolean, modifier: Modifier = Modifier) {
  // When selected, the badge is a primary fill with a check. When unselected, it is a translucent
  // black fill with a thin white border, which is added only in that case through then().
  val shape = RoundedCornerShape(6.dp)
  Box(
    modifier
      .size(20.dp)
      .background(if (selected) MaterialTheme.colorScheme.primary else Color.Black.copy(alpha = 0.52f), shape)
      .then(if (selected) Modifier else Modifier.border(1.dp, Color.White.copy(alpha = 0.75f), shape)),
    contentAlignment = Alignment.Center,
  ) { if (selected) SymbolIcon(AppSymbol.CHECK, tint = MaterialTheme.colorScheme.onPrimary, size = 14.dp) }
}

/** Tab bar: icon + label columns with a primary accent when active. */
@Composable
fun ActionBar(actions: List<Action>, selectedIndex: Int = -1) {
  HorizontalDivider()
  Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
    actions.forEachIndexed { index, action ->
      val tint = when {
        !action.enabled -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
        index == selectedIndex -> MaterialTheme.colorScheme.primary
        selectedIndex >= 0 -> navigationIconColor()
        else -> MaterialTheme.colorScheme.onSurface
      }
      // Each column takes weight 1f, so N actions split the width equally. A disabled action is
      // still drawn but does not respond to clicks.
      Column(
        Modifier.weight(1f).heightIn(min = 56.dp).clickable(enabled = action.enabled, role = Role.Button, onClick = action.onClick)
          .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        SymbolIcon(action.symbol, tint = tint); Spacer(Modifier.height(3.dp))
        Text(action.label, color = tint, style = MaterialTheme.typography.labelSmall)
      }
    }
  }
}

@Composable
fun ChoiceRow(values: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier, compact: Boolean = false) {
  // The row scrolls sideways instead of squeezing the chips. A selectedIndex outside the list
  // simply highlights nothing.
  Row(modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
    values.forEachIndexed { i, v ->
      val selected = i == selectedIndex
      // Compact mode shrinks each chip to a 28dp minimum height, 10dp padding and labelSmall. The
      // default is 38dp, 12dp and labelLarge.
      Box(
        Modifier.background(if (selected) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent, RoundedCornerShape(20.dp))
          .clickable(role = Role.Button) { onSelect(i) }
          .heightIn(min = if (compact) 28.dp else 38.dp)
          .padding(horizontal = if (compact) 10.dp else 12.dp),
        contentAlignment = Alignment.Center,
      ) {
        Text(v, color = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant, style = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelLarge)
      }
    }
  }
}

@Composable
fun EmptyState(text: String, modifier: Modifier = Modifier) {
  Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
    Text(text, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
  }
}

@Composable
fun BitmapPreview(key: Any, contentDescription: String?, modifier: Modifier = Modifier, scale: ContentScale = ContentScale.Crop, backgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant, load: suspend () -> Bitmap?) {
  // produceState restarts its coroutine whenever key changes. Setting the value to null first
  // clears the previous bitmap before the new one loads, so a reused slot never shows a stale
  // image. If load() returns null, only the background color shows.
  val image by produceState<Bitmap?>(null, key) { value = null; value = load() }
  Box(modifier.background(backgroundColor), contentAlignment = Alignment.TopStart) {
    // The image fills the Box, so the caller's modifier must give the Box its size.
    image?.let { Image(it.asImageBitmap(), contentDescription, Modifier.fillMaxSize(), contentScale = scale) }
  }
}

/**
 * The divider is inset 16dp on both sides and uses outlineVariant, which is lighter than the
 * full-width divider above ActionBar.
 */
@Composable fun TabDivider() { HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.outlineVariant) }

// ── Sheets ───────────────────────────────────────────────────────────────────

/**
 * A modal bottom sheet with a bold title. A non-scrollable sheet is meant to hold its own list, so
 * the list's leftover vertical scroll is kept from dragging the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun XPhotosSheet(title: String, onDismiss: () -> Unit, scrollable: Boolean = true, content: @Composable ColumnScope.() -> Unit) {
  ModalBottomSheet(onDismissRequest = onDismiss, containerColor = MaterialTheme.colorScheme.surface) {
    Column(
      Modifier.fillMaxWidth()
        .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier.nestedScroll(SheetListScrollBoundary))
        .padding(start = PageHorizontalPadding, end = PageHorizontalPadding, bottom = 24.dp),
    ) {
      Text(title, Modifier.padding(bottom = 12.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
      content()
    }
  }
}

@Composable
fun SheetField(value: String, onValueChange: (String) -> Unit, label: String, isError: Boolean = false) {
  OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), label = { Text(label) }, isError = isError, singleLine = true)
}

@Composable
fun SheetButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
  Button(onClick, Modifier.fillMaxWidth(), enabled) { Text(text) }
}

/** A full-width sheet row: symbol and label. */
@Composable
fun SheetOption(label: String, symbol: AppSymbol, onClick: () -> Unit) {
  Row(
    Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable(role = Role.Button, onClick = onClick).padding(horizontal = 15.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
  ) {
    SymbolIcon(symbol)
    Text(label, style = MaterialTheme.typography.bodyLarge)
  }
}

/** A rounded panel on surfaceVariant that groups rows; [cornerRadius] is in dp. */
@Composable
fun InsetPanel(modifier: Modifier = Modifier, cornerRadius: Int = 13, content: @Composable ColumnScope.() -> Unit) {
  Column(modifier.fillMaxWidth().clip(RoundedCornerShape(cornerRadius.dp)).background(MaterialTheme.colorScheme.surfaceVariant), content = content)
}
