/*
 * Replaces the activity's content with one Image per AppSymbol drawable and per palette brand
 * logo, each labelled with its enum name, then checks that every label is in the tree. A drawable
 * that painterResource cannot load fails the composition, and so the test.
 */
package com.brivarel.xxphotos

import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.test.onNodeWithContentDescription
import com.brivarel.xxphotos.design.AppPalette
import com.brivarel.xxphotos.design.AppSymbol
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppResourcesTest {
    @get:Rule val compose = galleryComposeRule()
    @After fun tearDown() = closeGalleries()

    @Test fun everySymbolAndPaletteLogoLoadsThroughPainterResource() {
        // The launched activity only hosts the composition; its gallery UI is replaced right
        // after.
        val g = launchGallery()
        g.scenario.onActivity {
            it.setContent {
                Column {
                    AppSymbol.entries.forEach { symbol -> Image(painterResource(symbol.drawable), symbol.name) }
                    AppPalette.entries.forEach { palette -> Image(painterResource(brandLogoRes(palette)), palette.name) }
                }
            }
        }
        (AppSymbol.entries.map { it.name } + AppPalette.entries.map { it.name }).forEach {
            compose.onNodeWithContentDescription(it).assertExists()
        }
    }
}
