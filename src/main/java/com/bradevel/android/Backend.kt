package com.bradevel.android

import java.io.IOException
import org.json.JSONObject

fun json(vararg fields: Pair<String, Any?>): JSONObject = JSONObject(mapOf(*fields))

// Missing receiver or JSON null both read as an empty string.
fun JSONObject?.value(key: String): String {
    val s = (if (this == null) null else if (isNull(key)) "" else optString(key))
    return s ?: ""
}

/**
 * Raw exception messages are shown only for UserError; every other error maps to fixed text.
 */
fun Exception.friendly(): String = when (this) {
    is UserError -> message ?: ""
    is ApiError -> when {
        // Checked before any status, so this code wins whatever status comes with it.
        code == "DEVICE_LIMIT_REACHED" -> "Device limit reached. Remove a registered device to connect."
        status == 401 -> "Your session or credentials are invalid."
        status == 403 -> "Your account does not have access to this action."
        status == 429 -> "Too many requests. Try again in a minute."
        // Covers every 5xx status.
        status >= 500 -> "Example Connect is temporarily unavailable."
        status == 409 -> "This action conflicts with your current account or subscription."
        else -> "Example Connect could not accept this request. Check the details and try again."
    }
    is IOException -> "Could not reach Example Connect. Check your internet connection and try again."
    else -> "Something went wrong. Please try again."
}
