/*
 * Shows a load error in the theme's danger colour with a retry button below it. The retry button
 * calls loadLive again with the view model, the loading and error flags, the overview, the three
 * group fields and the three config fields. The error text e is fixed when the instance is built,
 * so showing a different message takes a new instance.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.LiveOverviewInfo
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/**
 * Load-error message followed by a retry button.
 */
internal class LiveScreenLoadContent(
    private val extra: ExtraColors,
    private val e: String,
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
) {
    /**
     * Unlike the save button in the config card, this button never reads loading and has no
     * enabled condition, so it stays clickable at all times.
     */
    val invoke: @Composable ColumnScope.() -> Unit = {
        Text(
            e,
            color = extra.danger,
            style = AppTextStyles.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = {
                loadLive(vm, loading, err, overview,
                    redeemGroup, seatGroup, adminGroup, cfgMin, cfgGrace, cfgReward)
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("重试", style = AppTextStyles.labelLarge) }
    }
}
