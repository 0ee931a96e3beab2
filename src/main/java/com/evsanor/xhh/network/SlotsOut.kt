/*
 * Both slot_minutes and capacity default to 3; usage maps string keys to Int counts.
 */
package com.evsanor.xhh.network

data class SlotsOut(
    val slot_minutes: Int = 3,
    val capacity: Int = 3,
    val usage: Map<String, Int> = emptyMap(),
)
