/*
 * Key function that ignores its item and always returns null.
 */
package com.brivarel.xxphotos.photos

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
