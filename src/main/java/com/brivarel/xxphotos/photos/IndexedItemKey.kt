/*
 * Turns an item key function into an index-based one over a list.
 */
package com.brivarel.xxphotos.photos

private class IndexedItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
