package com.evsanor.xhh.ui

import java.util.UUID

/** An account as the add/edit dialog edits it: a name, its target friends, messages and switch. */
data class Account(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val friendRemarks: List<String> = emptyList(),
    val messages: List<String> = emptyList(),
    val enabled: Boolean = true,
)
