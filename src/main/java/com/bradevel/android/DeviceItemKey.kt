package com.bradevel.android

// Maps a list index to the key of the item at that position.
class DeviceItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Key comes from the item at index, so keys follow list order.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
