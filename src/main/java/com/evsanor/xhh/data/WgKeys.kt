/*
 * Keeps one WireGuard key pair as Base64 strings in private app preferences; init must run first,
 * because every other method reads the preferences handle it sets.
 */
package com.evsanor.xhh.data

import android.content.Context
import android.content.SharedPreferences

import com.wireguard.crypto.KeyPair

/**
 * 客户端自己的 WireGuard 密钥对，保存在本机 SharedPreferences 中，缺失时自动生成。
 */
object WgKeys {
    private const val PREFS = "xhh_wg_keys"
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        ensure()
    }

    private fun ensure() {
        // Only the private entry is checked, so a missing or empty private key regenerates both
        // keys and overwrites any stored public key.
        if (sp.getString("private", "").isNullOrEmpty()) {
            val kp = KeyPair()
            sp.edit()
                .putString("private", kp.privateKey.toBase64())
                .putString("public", kp.publicKey.toBase64())
                .apply()
        }
    }

    fun privateKey(): String { ensure(); return sp.getString("private", "") ?: "" }
    fun publicKey(): String  { ensure(); return sp.getString("public", "") ?: "" }

    /** 删除现有密钥并立即生成一对新的。 */
    fun reset() {
        sp.edit().remove("private").remove("public").apply()
        ensure()
    }
}
