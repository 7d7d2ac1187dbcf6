/*
 * Draws the viewer's top bar inside an AnimatedVisibilityScope, with a back button, the current
 * item's formatted time centred, and a button that asks for the menu by setting showMenu. The row
 * fills the width over a dark vertical gradient, is padded for top and horizontal safe-drawing
 * insets, and swallows taps.
 */
package com.brivarel.xxphotos.viewer

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivarel.xxphotos.media.Gallery

internal class ViewerTopBar(
	private val actions: ViewerActions,
	private val showMenu: MutableState<Boolean>,
	private val current: Gallery.Item,
) {
	@Composable
	operator fun AnimatedVisibilityScope.invoke() {
		Row(
			modifier = Modifier
				.fillMaxWidth()
				.background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.72f), Color.Black.copy(alpha = 0.18f))))
				.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
				.height(52.dp)
				// Consume taps on the bar so they don't reach the content below.
				.pointerInput(Unit) { detectTapGestures { } },
			verticalAlignment = Alignment.CenterVertically,
		) {
			IconButton(onClick = actions.back) { ViewerBackIcon() }
			// Weight 1 gives the title all the space left between the two icon buttons.
			Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
				Text(current.time().format(dateFormat), fontWeight = FontWeight.SemiBold)
			}
			// Only sets the flag, and showing the menu is left to whatever reads showMenu.
			IconButton(onClick = { showMenu.value = true }) { ViewerMoreIcon() }
		}
	}
}
