package com.example.techtok.ui

/**
 * Key function that ignores its argument and always returns null.
 */
object DevicesScreenDefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
