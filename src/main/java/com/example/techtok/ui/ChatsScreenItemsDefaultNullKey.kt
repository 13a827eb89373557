/*
 * Key function that ignores its item and always returns null.
 */
package com.example.techtok.ui

object ChatsScreenItemsDefaultNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
