/*
 * A function that ignores its argument and always returns null.
 */
package com.brivarel.xxphotos.optimize

private object ItemKeyNull : (Any?) -> Any? {
    override fun invoke(ignored: Any?): Any? = null
}
