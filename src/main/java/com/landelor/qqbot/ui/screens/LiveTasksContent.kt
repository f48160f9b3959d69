/*
 * Renders the live-task list inside a column, one TaskRow per task followed by a divider, or a
 * muted placeholder when there are no tasks. Each row gets three callbacks that call AppViewModel:
 * verify, force-verify and delete. Each callback raises the shared busy flag before the request
 * and lowers it in the result callback. On success it shows a toast; on failure it stores the text
 * in err. It then reloads through loadLive, which receives every MutableState passed in so it can
 * refill them.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.liveTaskDelete
import com.landelor.qqbot.liveTaskVerify
import com.landelor.qqbot.data.LiveOverviewInfo
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

@Composable
fun ColumnScope.LiveTasksContent(
    extra: ExtraColors, overview: MutableState<LiveOverviewInfo>, cs: ColorScheme,
    vm: AppViewModel, busy: MutableState<Boolean>,
    err: MutableState<String?>, loading: MutableState<Boolean>,
    redeemGroup: MutableState<String>, seatGroup: MutableState<String>,
    adminGroup: MutableState<String>, cfgMin: MutableState<String>,
    cfgGrace: MutableState<String>, cfgReward: MutableState<String>
) {
    // An empty task list renders only the placeholder text and draws no dividers.
    if (overview.value.tasks.isEmpty()) {
        Text("暂无直播任务记录", color = extra.muted, style = AppTextStyles.bodyMedium)
    } else {
        overview.value.tasks.forEach { t ->
            val admin = overview.value.admin
            // Each callback is remembered with vm and t as keys, so a changed task object gets new
            // lambdas; the MutableState holders are captured by reference, so writes always reach
            // the current state.
            TaskRow(
                t = t,
                admin = admin,
                busy = busy.value,
                extra = extra,
                cs = cs,
                onVerify = remember(vm, t) {
                    {
                        // busy is a single flag shared by every row, so one pending request sets
                        // it for all rows until its callback clears it.
                        busy.value = true
                        vm.liveTaskVerify(t.id, false) { ok, text ->
                            busy.value = false
                            if (ok) vm.showToast(msgOf(text, "验收完成")) else err.value = text
                            // Verify reloads after both success and failure, so the list refreshes
                            // even when err is set.
                            loadLive(vm, loading, err, overview, redeemGroup, seatGroup, adminGroup, cfgMin, cfgGrace, cfgReward)
                        }
                    }
                },
                onForce = remember(vm, t) {
                    {
                        busy.value = true
                        // Same flow as verify, but passes true as the second argument to
                        // liveTaskVerify.
                        vm.liveTaskVerify(t.id, true) { ok, text ->
                            busy.value = false
                            if (ok) vm.showToast(msgOf(text, "强制验收完成")) else err.value = text
                            loadLive(vm, loading, err, overview, redeemGroup, seatGroup, adminGroup, cfgMin, cfgGrace, cfgReward)
                        }
                    }
                },
                onDel = remember(vm, t) {
                    {
                        busy.value = true
                        vm.liveTaskDelete(t.id) { ok, text ->
                            busy.value = false
                            // Delete reloads only on success; on failure the list stays as it is
                            // and only err changes.
                            if (ok) {
                                vm.showToast("任务已删除")
                                loadLive(vm, loading, err, overview, redeemGroup, seatGroup, adminGroup, cfgMin, cfgGrace, cfgReward)
                            } else {
                                err.value = text
                            }
                        }
                    }
                }
            )
            // A divider follows every row, including the last one.
            HorizontalDivider(color = extra.outlineSoft)
        }
    }
}
