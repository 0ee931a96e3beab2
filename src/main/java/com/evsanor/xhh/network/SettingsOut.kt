/*
 * Holds settings values; every field defaults to null, so any may be absent.
 */
package com.evsanor.xhh.network

data class SettingsOut(
    val messageTemplate: String? = null,
    val hitokotoTypes: List<String>? = null,
    val matchMode: String? = null,
    val logLevel: String? = null,
)
