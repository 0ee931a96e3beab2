// Stand-in for the band SDK (com.xiaomi.xms.wearable), which no registry serves: a simulated band
// and its companion app with one connected node. Only the members that WatchBridge calls.
package com.xiaomi.xms.wearable

import android.content.Context
import com.xiaomi.xms.wearable.auth.AuthApi
import com.xiaomi.xms.wearable.message.MessageApi
import com.xiaomi.xms.wearable.message.OnMessageReceivedListener
import com.xiaomi.xms.wearable.node.Node
import com.xiaomi.xms.wearable.node.NodeApi

/** A finished task: listeners added later run at once with its result or failure. */
class Task<T>(private val result: T?, private val error: Exception? = null) {
    fun addOnSuccessListener(l: (T) -> Unit): Task<T> { if (error == null) l(result as T); return this }
    fun addOnFailureListener(l: (Exception) -> Unit): Task<T> { error?.let(l); return this }
}

object Wearable {
    /** The band paired with the companion app. */
    val band = Node("band-1", "Xiaomi Smart Band")
    /** What the phone sent to the band, oldest first. */
    val sent = mutableListOf<String>()
    internal val listeners = mutableMapOf<String, OnMessageReceivedListener>()

    private val nodeApi = NodeApi()
    private val messageApi = MessageApi()
    private val authApi = AuthApi()

    fun getNodeApi(context: Context) = nodeApi
    fun getMessageApi(context: Context) = messageApi
    fun getAuthApi(context: Context) = authApi

    /** The band sends [text] to the phone; false when the phone registered no listener. */
    fun sendFromBand(text: String): Boolean {
        val l = listeners[band.id] ?: return false
        l.onMessageReceived(band.id, text.toByteArray(Charsets.UTF_8))
        return true
    }
}
