/*
 * Stateless key function that ignores its argument and always returns null.
 */
package com.brivarel.xxphotos.collections

internal object CollectionsScreenNullKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? {
        return null
    }
}
