/*
 * Keeps one link to a wearable device through the SDK's node, auth and message APIs. Call init
 * first, then connect. Connect takes the first connected node, requests permissions, and then
 * registers one message listener whether or not permission was granted. Handshake messages are
 * answered here and report status, while other JSON goes to onMessage. Both send and release act
 * on the stored node.
 */
package com.evsanor.xhh.watch

import android.content.Context
import android.util.Log
import com.xiaomi.xms.wearable.Wearable
import com.xiaomi.xms.wearable.auth.AuthApi
import com.xiaomi.xms.wearable.auth.Permission
import com.xiaomi.xms.wearable.message.MessageApi
import com.xiaomi.xms.wearable.message.OnMessageReceivedListener
import com.xiaomi.xms.wearable.node.Node
import com.xiaomi.xms.wearable.node.NodeApi
import org.json.JSONObject

/**
 * 手环通信桥接（基于小米运动健康 Wearable SDK）
 */
object WatchBridge {

    private const val TAG = "WatchBridge"
    /**
     * Receives every parsed message except the phone_ping, bridge_hello and bridge_pong
     * handshakes.
     */
    var onMessage: ((JSONObject) -> Unit)? = null
    var onStatus: ((connected: Boolean, msg: String) -> Unit)? = null

    private var nodeApi: NodeApi? = null
    private var messageApi: MessageApi? = null
    private var authApi: AuthApi? = null
    private var node: Node? = null
    private var listener: OnMessageReceivedListener? = null

    /**
     * True once a node is found, even if listener registration later fails, until release clears
     * it.
     */
    fun isConnected(): Boolean = node != null

    fun init(context: Context) {
        // Repeated calls do nothing once the APIs exist, and the application context keeps this
        // singleton from holding a shorter-lived context.
        if (nodeApi != null) return
        val app = context.applicationContext
        nodeApi = Wearable.getNodeApi(app)
        messageApi = Wearable.getMessageApi(app)
        authApi = Wearable.getAuthApi(app)
        Log.i(TAG, "SDK 初始化完成")
    }

    fun connect() {
        // Does nothing if init was not called first.
        val api = nodeApi ?: return
        api.connectedNodes?.addOnSuccessListener { nodes ->
            if (nodes.isNullOrEmpty()) {
                onStatus?.invoke(false, "未发现已连接的手环（请确认小米运动健康已连接手环）")
                return@addOnSuccessListener
            }
            // When several devices are connected, only the first in the list is used.
            node = nodes[0]
            Log.i(TAG, "发现手环: ${node?.id} ${node?.name}")
            requestPermissionAndListen()
        }?.addOnFailureListener {
            onStatus?.invoke(false, "查询手环失败: ${it.message}")
        }
    }

    private fun requestPermissionAndListen() {
        val n = node ?: return
        val auth = authApi ?: return
        // If the SDK returns no task, no listener is registered and no status is reported.
        val task = auth.requestPermission(n.id, Permission.DEVICE_MANAGER, Permission.NOTIFY) ?: return
        task.addOnSuccessListener { perms ->
            Log.i(TAG, "权限申请结果: ${perms.joinToString { it.name }}")
            registerListener()
        }?.addOnFailureListener {
            Log.w(TAG, "权限申请失败: ${it.message}，仍尝试注册监听")
            // Registration also goes ahead on failure, so connecting does not depend on the
            // permission outcome.
            registerListener()
        }
    }

    private fun registerListener() {
        val n = node ?: return
        // Drops any earlier registration for this node, so reconnecting does not stack listeners.
        listener?.let { messageApi?.removeListener(n.id) }

        // Payloads are decoded as UTF-8 JSON, and bytes that do not parse are only logged.
        val l = OnMessageReceivedListener { _, msg ->
            try {
                val json = JSONObject(String(msg, Charsets.UTF_8))
                Log.i(TAG, "收到手环消息: $json")
                // A phone_ping is answered with a bridge_pong carrying the current time in
                // milliseconds.
                if (json.optString("tag") == "phone_ping") {
                    val pong = JSONObject()
                        .put("action", "bridge_pong")
                        .put("timestamp", System.currentTimeMillis())
                    send(pong)
                    onStatus?.invoke(true, "手环已连接：${n.name}")
                } else if (json.optString("action") == "bridge_hello") {
                    send(BridgeStatusMessage.connected())
                    onStatus?.invoke(true, "手环已连接：${n.name}")
                } else if (json.optString("action") == "bridge_pong") {
                    onStatus?.invoke(true, "手环已连接：${n.name}")
                } else {
                    onMessage?.invoke(json)
                }
            } catch (e: Exception) {
                Log.w(TAG, "消息解析失败: ${e.message}")
            }
        }
        // Stored before addListener completes, so release can remove it.
        listener = l

        val api = messageApi ?: return
        api.addListener(n.id, l)?.addOnSuccessListener {
            Log.i(TAG, "消息监听注册成功")
            onStatus?.invoke(true, "手环已连接：${n.name}")
            // Tells the watch the phone is connected once listening is in place.
            send(BridgeStatusMessage.connected())
        }?.addOnFailureListener {
            onStatus?.invoke(false, "监听注册失败: ${it.message}")
        }
    }

    fun send(json: JSONObject, onResult: ((Boolean, String) -> Unit)? = null) {
        // Without a node, it fails through onResult and never calls the SDK.
        val n = node ?: run {
            onResult?.invoke(false, "手环未连接")
            return
        }
        messageApi?.sendMessage(n.id, json.toString().toByteArray(Charsets.UTF_8))
            ?.addOnSuccessListener { onResult?.invoke(true, "已发送") }
            ?.addOnFailureListener { onResult?.invoke(false, "发送失败: ${it.message}") }
    }

    fun release() {
        // Does nothing if no node was found. The APIs from init are kept, so connect can run again
        // without init.
        val n = node ?: return
        listener?.let { messageApi?.removeListener(n.id) }
        listener = null
        node = null
    }
}
