/*
 * Accepts any value, including null, and always returns null.
 */
package com.bradevel.android

object PlanItemType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? {
        return null
    }
}
