// Stand-in for the band SDK's node API (see stubs/wearable/.../Wearable.kt).
package com.xiaomi.xms.wearable.node

import com.xiaomi.xms.wearable.Task
import com.xiaomi.xms.wearable.Wearable

data class Node(val id: String, val name: String)

class NodeApi {
    val connectedNodes: Task<List<Node>> get() = Task(listOf(Wearable.band))
}
