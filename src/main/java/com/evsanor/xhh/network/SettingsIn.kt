/*
 * Settings input; every field is nullable and defaults to null.
 */
package com.evsanor.xhh.network

data class SettingsIn(
    val messageTemplate: String? = null,
    val hitokotoTypes: List<String>? = null,
    val matchMode: String? = null,
    val logLevel: String? = null
)
