/*
 * Stores the login token, username, membership flags and panel base URL in private
 * SharedPreferences, and exposes each one as a property. Every get reads the stored value, and
 * every set writes it asynchronously through apply(). init must run before any property is
 * touched, because sp is lateinit and an early access throws. clear drops the login and membership
 * keys but keeps panel_base.
 */
package com.evsanor.xhh.data

import android.content.Context
import android.content.SharedPreferences

object TokenManager {
    private const val PREFS = "xhh_prefs"
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        // The application context is used so this singleton never holds on to an Activity.
        sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    var token: String
        get() = sp.getString("gus_token", "") ?: ""
        set(v) = sp.edit().putString("gus_token", v).apply()

    var username: String
        get() = sp.getString("gus_username", "") ?: ""
        set(v) = sp.edit().putString("gus_username", v).apply()

    /**
     * Login state depends only on the token, and a missing key reads as an empty string, which
     * counts as logged out.
     */
    val isLoggedIn: Boolean get() = token.isNotEmpty()

    // ── 会员状态 ──
    var isSponsor: Boolean
        get() = sp.getBoolean("is_sponsor", false)
        set(v) = sp.edit().putBoolean("is_sponsor", v).apply()
    var isAdmin: Boolean
        get() = sp.getBoolean("is_admin", false)
        set(v) = sp.edit().putBoolean("is_admin", v).apply()
    var sponsorUntil: String
        get() = sp.getString("sponsor_until", "") ?: ""
        set(v) = sp.edit().putString("sponsor_until", v).apply()
    var daysLeft: Int
        get() = sp.getInt("days_left", 0)
        set(v) = sp.edit().putInt("days_left", v).apply()

    /**
     * panel_base is not removed, so a custom server survives logout.
     */
    fun clear() {
        sp.edit()
            .remove("gus_token").remove("gus_username")
            .remove("is_sponsor").remove("is_admin")
            .remove("sponsor_until").remove("days_left")
            .apply()
    }

    var panelBase: String
        get() = sp.getString("panel_base", "https://panel.example") ?: "https://panel.example"
        set(v) = sp.edit().putString("panel_base", v).apply()
}
