package com.bradevel.android

// Yields null for every item.
object DeviceItemType : (Any?) -> Nothing? {
    /**
     * Returns null whatever item is passed, including null itself.
     */
    override fun invoke(item: Any?): Nothing? = null
}
