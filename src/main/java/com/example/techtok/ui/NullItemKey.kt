package com.example.techtok.ui

// Returns null for every item.
object NullItemKey : Function1<Any?, Nothing?> {
    /**
     * The item is never read, so any value, null included, is accepted.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
