package com.evsanor.xhh.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsanor.xhh.data.SponsorStore
import com.evsanor.xhh.ui.theme.XhhColors

/**
 * Each tab's position in this list is the index stored in the tab state, so reordering entries
 * changes which tab a saved index selects.
 */
private val TABS = listOf("账号", "消息", "定时", "日志")

// Bumps the tick state whenever the sponsor store reports a change, so the screen recomposes.
private fun DisposableEffectScope.sponsorUpdateEffect(
    tickDelegate: MutableState<Int>,
): DisposableEffectResult {
    // SponsorStore holds one onUpdate slot, so the most recently run effect replaces any earlier
    // listener. Each update adds one to the tick, and the new value is what triggers
    // recomposition.
    SponsorStore.onUpdate = { tickDelegate.value = tickDelegate.value + 1 }
    // This clears the slot to null on dispose, not back to any earlier listener, so the store
    // stops holding this screen's state once it leaves.
    return onDispose { SponsorStore.onUpdate = null }
}

@Composable
private fun configActions(
    onGoSponsor: () -> Unit,
    onLogout: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
	                Text(
	                    "\u9700\u8981\u8d5e\u52a9\u5361",
	                    color = XhhColors.ink,
	                    fontSize = 16.sp,
	                    fontWeight = FontWeight.SemiBold,
	                )
        Spacer(Modifier.height(6.dp))
	                Text(
	                    "\u5151\u5361\u540e\u89e3\u9501\u8d26\u53f7\u7ba1\u7406 / \u6d88\u606f\u6a21\u677f / \u5b9a\u65f6\u4efb\u52a1",
	                    color = XhhColors.inkSoft,
	                    fontSize = 12.sp,
	                )
        Spacer(Modifier.height(14.dp))
        Button(
            onClick = onGoSponsor,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = XhhColors.primary,
            ),
        ) {
	            Text(
	                "\u00a5 \u8d5e\u52a9 \u00b7 \u89e3\u9501\u5b8c\u6574\u529f\u80fd",
	                fontSize = 14.sp,
	                fontWeight = FontWeight.Bold,
	            )
        }
        Spacer(Modifier.height(10.dp))
        OutlinedButton(
            onClick = onLogout,
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            shape = RoundedCornerShape(14.dp),
        ) { Text("\u6e05\u9664\u547d\u4ee4\u5e76\u7559\u5728\u7ed1\u5b9a\u9875", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
    }
}

@Composable
private fun configTabs(
    tabDelegate: MutableIntState,
) {
    // Only the tab whose index equals the state is selected, so a value outside 0..3 leaves every
    // tab unselected.
    TABS.forEachIndexed { i, t ->
        val selected = tabDelegate.intValue == i
        // Keyed on the index, so each tab keeps the same click lambda across recompositions.
        val onClick = remember(i) { { tabDelegate.intValue = i } }
        Tab(
            selected = selected,
            onClick = onClick,
            text = { Text(t, fontSize = 14.sp) },
        )
    }
}
