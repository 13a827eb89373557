/*
 * Maps an index to the key of the item at that position.
 */
package com.example.techtok.ui

class DevicesScreenItemKeyLambda<T>(val key: (T) -> Any, val items: List<T>) :
    (Int) -> Any {
    override fun invoke(
        index: Int
    ): Any {
        return key(items[index])
    }
}
