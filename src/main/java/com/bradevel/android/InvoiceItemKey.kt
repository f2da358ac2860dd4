package com.bradevel.android

// Maps a list index to the key of the item at that position.
class InvoiceItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * An index must lie within items; otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
