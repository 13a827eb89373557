/*
 * Maps a list index to the content type its item yields under the given function.
 */
package com.example.techtok.ui

class ChatsScreenItemsDefaultContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
