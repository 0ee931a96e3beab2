package com.evsanor.xhh.network

import com.google.gson.annotations.SerializedName

/** An account as the panel stores it; the keys are those that api/accounts answers with. */
data class AccountIn(
    @SerializedName("unique_id") val uid: String,
    @SerializedName("username") val name: String,
    val cookies: List<Any?>,
    @SerializedName("targets") val allowedTargets: List<String>,
)
