// Stand-in for the band SDK's message API (see stubs/wearable/.../Wearable.kt).
package com.xiaomi.xms.wearable.message

import com.xiaomi.xms.wearable.Task
import com.xiaomi.xms.wearable.Wearable

fun interface OnMessageReceivedListener {
    fun onMessageReceived(nodeId: String, message: ByteArray)
}

class MessageApi {
    fun addListener(nodeId: String, listener: OnMessageReceivedListener): Task<Unit> =
        unknown(nodeId) ?: Task(Unit).also { Wearable.listeners[nodeId] = listener }

    fun removeListener(nodeId: String): Task<Unit> = Task(Unit).also { Wearable.listeners.remove(nodeId) }

    /** Keeps what the phone sends in [Wearable.sent]. */
    fun sendMessage(nodeId: String, data: ByteArray): Task<Unit> =
        unknown(nodeId) ?: Task(Unit).also { synchronized(Wearable.sent) { Wearable.sent += String(data, Charsets.UTF_8) } }

    private fun unknown(nodeId: String): Task<Unit>? =
        if (nodeId == Wearable.band.id) null else Task(null, IllegalArgumentException("未知设备 $nodeId"))
}
