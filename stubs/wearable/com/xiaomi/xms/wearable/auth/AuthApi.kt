// Stand-in for the band SDK's permission API (see stubs/wearable/.../Wearable.kt): the companion
// app grants what is asked.
package com.xiaomi.xms.wearable.auth

import com.xiaomi.xms.wearable.Task

enum class Permission { DEVICE_MANAGER, NOTIFY }

class AuthApi {
    fun requestPermission(nodeId: String, vararg permissions: Permission): Task<Array<out Permission>> =
        Task(permissions)
}
