/*
 * Holds three fixed composable lambdas as object fields, so the same lambda instance is reused
 * wherever they are passed: a button label, a padded lock icon and an explanation card. None takes
 * parameters or reads state, and their colors come from XhhColors.
 */
package com.evsanor.xhh.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evsanor.xhh.ui.theme.XhhColors

/**
 * VpnScreen 用到的 3 个 Composable lambda 单例（锁图标 / 兑换按钮文字 / 说明卡片内容）。
 */
internal object VpnScreenSingletons {
    /**
     * The RowScope receiver means this can only be passed where row-scoped content is expected,
     * such as a button's content slot.
     */
    internal val redeemButtonLabel: @Composable RowScope.() -> Unit = {
        Text("去兑换卡密", fontSize = 14.sp)
    }

    /**
     * The Box adds 12 dp of padding on every side, and TopStart places the icon in the upper-left
     * of that padded area.
     */
    internal val lockIcon: @Composable () -> Unit = {
        Box(
            modifier = Modifier.padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // A null contentDescription makes accessibility services treat the icon as decorative.
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = null,
                tint = XhhColors.inkSoft,
            )
        }
    }

    /**
     * Shows a heading and three body paragraphs in a column padded by 18 dp, with the heading in
     * ink and the body in inkSoft.
     */
    internal val explanationCard: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "说明",
                color = XhhColors.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Arrangement.Top adds no gaps, so these 6 dp spacers are the only separation between
            // texts.
            Spacer(Modifier.height(6.dp))
            Text(
                text = "云端续火花服务器在北京，连接后手机流量经北京服务器转发，去抖音刷个存在感，让抖音认为你在北京，即可降低登录状态时效问题。",
                color = XhhColors.inkSoft,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(6.dp))
            // The quota and limits here are static display text, and nothing in this object reads
            // or enforces them.
            Text(
                text = "赞助用户每周可连 30 分钟（累计），每周一 0 点重置；单次最多 10 分钟；同时最多 5 人在线。",
                color = XhhColors.inkSoft,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "连接前请确保设备网络正常，断开后可随时重连，剩余额度在「赞助」页查看。",
                color = XhhColors.inkSoft,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }
    }
}
