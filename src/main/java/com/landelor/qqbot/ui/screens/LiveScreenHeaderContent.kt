/*
 * Draws the top of the live-monitoring screen: a title row with a refresh button, then a one-line
 * summary of the current overview. The class holds a color scheme, a view model and a set of
 * MutableState holders supplied by whoever creates it. Content reads overview and busy during
 * composition, so a change to either redraws the header. Refresh passes the view model and the
 * other holders to loadLive.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.LiveOverviewInfo
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

private class LiveScreenHeaderContent(
    private val extra: ExtraColors,
    private val cs: ColorScheme,
    private val vm: AppViewModel,
    private val loading: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val overview: MutableState<LiveOverviewInfo>,
    private val redeemGroup: MutableState<String>,
    private val seatGroup: MutableState<String>,
    private val adminGroup: MutableState<String>,
    private val cfgMin: MutableState<String>,
    private val cfgGrace: MutableState<String>,
    private val cfgReward: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("直播监控", color = cs.onSurface, style = AppTextStyles.titleLarge)
            Spacer(Modifier.weight(1f))
            // The click lambda is remembered per vm, so it is reused across recompositions until
            // vm changes. It passes the state holders themselves, not their current values, to
            // loadLive. The button stays disabled while busy.value is true.
            IconButton(
                onClick = remember(vm) {
                    {
                        loadLive(
                            vm,
                            loading,
                            err,
                            overview,
                            redeemGroup,
                            seatGroup,
                            adminGroup,
                            cfgMin,
                            cfgGrace,
                            cfgReward
                        )
                    }
                },
                enabled = !busy.value,
            ) { Icon(Icons.Rounded.Refresh, "刷新") }
        }
        // Each count is the size of its list; for example, 3 status entries, 2 seats and 5 tasks
        // show as 共 3 个群 · 2 个席位 · 5 条任务.
        Text(
            "共 ${overview.value.status.size} 个群 · ${overview.value.seats.size} 个席位 · ${overview.value.tasks.size} 条任务",
            color = extra.muted,
            style = AppTextStyles.bodyMedium,
        )
    }
}
