/*
 * Adapts a per-item key function into an index-based key lookup over items.
 */
package com.brivarel.xxphotos.collections

internal class CollectionsScreenKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
