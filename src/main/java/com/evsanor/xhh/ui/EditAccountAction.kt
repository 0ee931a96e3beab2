/*
 * A no-argument callback that, when invoked, puts its account map into the shared editing state.
 */
package com.evsanor.xhh.ui

import androidx.compose.runtime.MutableState

internal class EditAccountAction(
    private val acc: Map<String, Any?>,
    private val editing: MutableState<Map<String, Any?>?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = acc
    }
}
