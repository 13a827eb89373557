/*
 * Maps a list index to the key computed for that item.
 */
package com.example.techtok.ui

class ChatsScreenItemsDefaultKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
