/*
 * Each test launches GalleryActivity with seeded media through launchGallery and presses the
 * onboarding or settings controls. It then reads the permission request the activity started from
 * its Robolectric shadow, answers it with answerPermissions and checks the model's library. The
 * last two tests call MediaAccess and readPalette directly, without the activity.
 */
package com.brivarel.xxphotos

import android.Manifest
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.brivarel.xxphotos.design.AppPalette
import com.brivarel.xxphotos.stubs.SystemDialogs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// Media access from GalleryActivity: onboarding, full and partial access, re-reading on resume.
// The document picker path (requestMedia(partial) below API 34) cannot run at sdk 35 and is left untested.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppAccessTest {
    @get:Rule val compose = galleryComposeRule()
    @After fun tearDown() = closeGalleries()

    private val day = 1_714_550_400_000L // 2024-05-01

    // The permissions the open permission dialog asks for.
    private fun asked(g: LaunchedGallery): List<String> =
        shadowOf(g.activity).peekNextStartedActivity()!!
            .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toList()

    @Test fun onboardingThenFullAccessLoadsLibrary() {
        // grant = false starts without media access, so the onboarding screen shows first.
        val g = launchGallery(grant = false) { addImage("DCIM/Camera/", "a.png", day) }
        compose.onNodeWithText("欢迎来到 X相册").assertIsDisplayed()
        assertFalse(g.model.library.hasAccess)
        compose.onNodeWithText("允许访问并继续").performClick()
        // The full button asks for exactly the set in SystemDialogs.MEDIA_PERMISSIONS, in that
        // order.
        assertEquals(SystemDialogs.MEDIA_PERMISSIONS.toList(), asked(g))
        g.answerPermissions(grant = true)
        // Waits for the library to reload after the grant before its items are read.
        compose.waitForIdle()
        assertEquals(1, g.model.library.items.size)
        assertFalse(g.model.library.limited)
        compose.onNodeWithText("欢迎来到 X相册").assertDoesNotExist()
    }

    @Test fun partialAccessShowsSelectedAndSettingsAsksAgain() {
        lateinit var a: android.net.Uri
        lateinit var b: android.net.Uri
        val g = launchGallery(grant = false) {
            a = addImage("DCIM/Camera/", "a.png", day)
            b = addImage("DCIM/Camera/", "b.png", day + 1000)
        }
        // The deferring choice asks only for the user-selected permission, which yields limited
        // access.
        compose.onNodeWithText("稍后再说").performClick()
        assertEquals(listOf(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED), asked(g))
        // Only a is picked, so b must stay out of the library even though it exists.
        g.answerPermissions(selected = listOf(a))
        compose.waitForIdle()
        assertEquals(listOf(a), g.model.library.items.map { it.uri() })
        assertTrue(g.model.library.limited)

        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("照片与视频访问").assertExists()
        // The adjust control may sit below the visible part of the settings page, so it is
        // scrolled to first.
        compose.onNodeWithText("调整").performScrollTo().performClick()
        // A membership check: the repeated request may ask for other permissions alongside it.
        assertTrue(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED in asked(g))
        g.answerPermissions(selected = listOf(a, b))
        compose.waitForIdle()
        // Compared as sets, so the test does not fix the order of the items.
        assertEquals(setOf(a, b), g.model.library.items.map { it.uri() }.toSet())
    }

    // An empty library, so no thumbnail is still loading when the provider stops answering.
    @Test fun revokedPermissionFallsBackToOnboardingOnResume() {
        val g = launchGallery()
        assertTrue(g.model.library.hasAccess)
        compose.onNodeWithText("欢迎来到 X相册").assertDoesNotExist()
        // Revokes the media permissions at the application level while the activity keeps running.
        shadowOf(g.activity.application).denyPermissions(*SystemDialogs.MEDIA_PERMISSIONS)
        // Stepping back to STARTED and then to RESUMED takes the activity through pause and
        // resume, where access is checked again.
        g.scenario.moveToState(Lifecycle.State.STARTED)
        g.scenario.moveToState(Lifecycle.State.RESUMED)
        g.awaitIdle()
        compose.onNodeWithText("欢迎来到 X相册").assertIsDisplayed()
        assertFalse(g.model.library.hasAccess)
    }

    // Rules the access chain rests on: which permission sets count as the library, as limited and
    // as the full library (empty album folders are read only for the full library).
    @Test fun mediaAccessFlags() {
        // Every flag defaults to false, so each case below names only what it grants.
        fun access(legacy: Boolean = false, images: Boolean = false, videos: Boolean = false, selected: Boolean = false, picked: Boolean = false) =
            MediaAccess(legacy, images, videos, selected, picked)
        with(access(selected = true)) { assertTrue(library); assertTrue(limited); assertFalse(fullLibrary) }
        with(access(images = true, selected = true)) { assertTrue(limited); assertFalse(fullLibrary) }
        // Images, videos and the selected permission together count as full access, not limited
        // access.
        with(access(images = true, videos = true, selected = true)) { assertFalse(limited); assertTrue(fullLibrary) }
        with(access(images = true)) { assertTrue(library); assertFalse(limited); assertFalse(fullLibrary) }
        with(access(legacy = true)) { assertTrue(library); assertFalse(limited); assertTrue(fullLibrary) }
        // A pick alone grants no library at all.
        with(access(picked = true)) { assertFalse(library); assertFalse(limited) }
    }

    // A stored palette name that is missing or unknown falls back to purple.
    @Test fun readPaletteFallsBack() {
        // A separate preferences file, so the app's own stored choices are neither read nor
        // changed.
        val store = RuntimeEnvironment.getApplication().getSharedPreferences("palette-test", Context.MODE_PRIVATE)
        assertEquals(AppPalette.PURPLE, readPalette(store))
        store.edit().putString("palette", "GREEN").commit()
        assertEquals(AppPalette.PURPLE, readPalette(store))
        store.edit().putString("palette", "BLUE").commit()
        assertEquals(AppPalette.BLUE, readPalette(store))
    }
}
