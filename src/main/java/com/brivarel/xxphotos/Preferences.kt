/*
 * Reads the stored palette name and falls back to PURPLE when it is missing or matches no entry.
 */
package com.brivarel.xxphotos

import android.content.SharedPreferences
import com.brivarel.xxphotos.design.AppPalette

internal fun readPalette(preferences: SharedPreferences): AppPalette =
    AppPalette.entries.firstOrNull { it.name == preferences.getString("palette", null) }
        ?: AppPalette.PURPLE
