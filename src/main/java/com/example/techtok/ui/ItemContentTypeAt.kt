/*
 * Adapts a per-item content-type function into one that takes a list index.
 */
package com.example.techtok.ui

class ItemContentTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
