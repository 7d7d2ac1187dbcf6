/*
 * Just two states, OPEN and CLOSED, with no extra data.
 */
package com.brivarel.xxphotos

internal enum class ShelfPosition { OPEN, CLOSED }
