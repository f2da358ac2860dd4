package com.bradevel.android

/**
 * Always returns null whatever the argument. Nothing? allows no other result.
 */
object SettingsItemsDefault : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? {
        return null
    }
}
