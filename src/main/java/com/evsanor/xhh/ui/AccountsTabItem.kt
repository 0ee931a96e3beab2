/*
 * Renders one account from a lazy list as a clickable card that shows its targets, username and
 * unique id. Clicking the card writes that account's map into the shared editing state.
 */
package com.evsanor.xhh.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evsanor.xhh.ui.theme.XhhColors

/** 账号设置项（Accounts LazyColumn 单项） */
internal class AccountsTabItem(
    private val items: List<Any?>,
    private val editingDelegate: MutableState<Any?>,
) {

    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Each item must be a map; any other type throws here.
        val m = items[index] as Map<String, Any?>
        // A missing field falls back to "?" for the id and an empty name, and non-list targets
        // become an empty list.
        val uid = m["unique_id"]?.toString() ?: "?"
        val name = m["username"]?.toString() ?: ""
        val targets = (m["targets"] as? List<*>)?.map { "$it" } ?: emptyList()
        // Because the lambda is remembered against the map, it is rebuilt only when this row's map
        // changes.
        val onClick: () -> Unit = remember(m) { { accountsTabEditAction(m, editingDelegate) } }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 2.dp,
            border = BorderStroke(1.dp, XhhColors.outline.copy(alpha = 0.8f)),
            onClick = onClick,
        ) { AccountsTabItemContent(targets, name, uid).Content() }
    }
}

private fun accountsTabEditAction(m: Map<String, Any?>, editing: MutableState<Any?>) {
    editing.value = m
}
