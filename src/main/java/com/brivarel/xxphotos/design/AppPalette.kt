/*
 * Three accent palettes, each holding light and dark variants of an accent and a container color
 * plus one dark ink color. The accent, onAccent, container and onContainer lookups pick a variant
 * from a single dark flag, and summaryColors gives the two stops of the summary gradient.
 */
package com.brivarel.xxphotos.design

import androidx.compose.ui.graphics.Color

/**
 * 应用强调色，共三档。每档带浅色与深色两套强调色和容器色。
 */
enum class AppPalette(
    val label: String,
    val lightAccent: Color,
    val darkAccent: Color,
    private val lightContainer: Color,
    private val darkContainer: Color,
    /** 浅色底上的深色字：深色模式下强调色上的文字、浅色模式下容器上的文字。 */
    private val darkInk: Color,
    /** 摘要渐变的终点色；默认取深色强调色。 */
    private val summaryEnd: Color = darkAccent,
) {
    /**
     * ORANGE passes only five colors, so its summaryEnd falls back to its darkAccent, while BLUE
     * and PURPLE set their own end color.
     */
    ORANGE("橙色", Color(0xFFE85D04), Color(0xFFFF9B4A), Color(0xFFFFDCC7), Color(0xFF542600), Color(0xFF1F1206)),
    BLUE("蓝色", Color(0xFF2F6BFF), Color(0xFF8EADFF), Color(0xFFDCE4FF), Color(0xFF173575), Color(0xFF071A42), Color(0xFF5D8BFF)),
    PURPLE("紫色", Color(0xFF773DD8), Color(0xFFBD9AFF), Color(0xFFEBDDFF), Color(0xFF45217F), Color(0xFF22094B), Color(0xFF9B6AF0));

    /** 摘要渐变的两端色：从浅色强调色到 summaryEnd。 */
    val summaryColors: List<Color>
        get() = listOf(lightAccent, summaryEnd)

    fun accent(dark: Boolean): Color = if (dark) darkAccent else lightAccent
    /**
     * Light mode always puts white text on the accent.
     */
    fun onAccent(dark: Boolean): Color = if (dark) darkInk else Color.White
    fun container(dark: Boolean): Color = if (dark) darkContainer else lightContainer
    /**
     * In dark mode lightContainer doubles as the text color on darkContainer.
     */
    fun onContainer(dark: Boolean): Color = if (dark) lightContainer else darkInk
}
