/*
 * Schedule entry; id is optional, enabled defaults to true, weekdays to empty.
 */
package com.evsanor.xhh.network

data class ScheduleItem(val id: String? = null, val time: String, val enabled: Boolean = true, val weekdays: List<Int> = emptyList())
