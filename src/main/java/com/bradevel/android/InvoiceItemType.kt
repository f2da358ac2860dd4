package com.bradevel.android

// Yields null for every item.
object InvoiceItemType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item maps to the same null value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
