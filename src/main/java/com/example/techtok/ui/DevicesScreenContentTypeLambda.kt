/*
 * Maps an index to the content type of the item at that position.
 */
package com.example.techtok.ui

class DevicesScreenContentTypeLambda<T>(val contentType: (T) -> Any?, val items: List<T>) :
    (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? {
        return contentType(items[index])
    }
}
