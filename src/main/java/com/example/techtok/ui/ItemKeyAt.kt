/*
 * Turns a per-item key function into an index lookup over items.
 */
package com.example.techtok.ui

class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
