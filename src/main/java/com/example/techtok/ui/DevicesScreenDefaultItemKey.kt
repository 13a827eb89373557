package com.example.techtok.ui

object DevicesScreenDefaultItemKey : Function1<Any?, Void?> {
    /**
     * Returns null for every item, whatever the argument.
     */
    override fun invoke(it: Any?): Void? = null
}
