/*
 * Adapts a per-item content-type function into an index-based lookup over a fixed item list.
 */
package com.brivarel.xxphotos.collections

internal class CollectionsScreenContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
