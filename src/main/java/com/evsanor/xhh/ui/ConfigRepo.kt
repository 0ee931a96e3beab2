package com.evsanor.xhh.ui

/** Reads of the panel's untyped account maps. */
object ConfigRepo {
    /** The first of keys whose value is a non-empty text, or "" when none is. */
    fun str(map: Map<String, Any?>, vararg keys: String): String =
        keys.firstNotNullOfOrNull { k -> map[k]?.toString()?.takeIf { it.isNotEmpty() } } ?: ""
}
