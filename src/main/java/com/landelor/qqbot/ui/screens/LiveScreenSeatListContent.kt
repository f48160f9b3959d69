/*
 * Lists the live-monitor seats from the current overview, one SeatRow per seat with a divider
 * under each, or a hint when there are none. Toggling a seat is handed to toggleSeat along with
 * all the shared screen states. Deleting sets busy, calls liveSeatDelete with the seat id, then
 * clears busy. On success it shows a toast and reloads the whole overview through loadLive; on
 * failure the returned text becomes the shared error.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.liveSeatDelete
import com.landelor.qqbot.data.LiveOverviewInfo
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

// 直播监控席位列表内容
private class LiveScreenSeatListContent(
  private val colors: ExtraColors,
  private val overview: MutableState<LiveOverviewInfo>,
  private val scheme: ColorScheme,
  private val model: AppViewModel,
  private val busy: MutableState<Boolean>,
  private val loading: MutableState<Boolean>,
  private val err: MutableState<String?>,
  private val redeemGroup: MutableState<String>,
  private val seatGroup: MutableState<String>,
  private val adminGroup: MutableState<String>,
  private val cfgMin: MutableState<String>,
  private val cfgGrace: MutableState<String>,
  private val cfgReward: MutableState<String>,
) {

  @Composable
  fun ColumnScope.Content() {
    // Reading overview.value here means that replacing the overview, for example after a reload,
    // recomposes the list.
    if (overview.value.seats.isEmpty()) {
      Text("还没有席位，先在下方创建", color = colors.muted, style = AppTextStyles.bodyMedium)
    } else {
      // Rows keep the order of overview.value.seats, and each callback captures its own seat s.
      overview.value.seats.forEach { s ->
        SeatRow(
          s,
          busy.value,
          colors,
          scheme,
          onToggle = {
            toggleSeat(
              model,
              busy,
              loading,
              err,
              overview,
              redeemGroup,
              seatGroup,
              adminGroup,
              cfgMin,
              cfgGrace,
              cfgReward,
              s,
            )
          },
          onDel = {
            busy.value = true
            model.liveSeatDelete(s.id) {
                // busy is cleared before branching, so it is reset whether the delete succeeded or
                // failed.
                ok,
                text ->
              busy.value = false
              if (ok) {
                model.showToast("席位已删除")
                // The overview is reloaded instead of dropping the seat locally, so the seat list
                // and the group and config states all come from freshly loaded data.
                loadLive(
                  model,
                  loading,
                  err,
                  overview,
                  redeemGroup,
                  seatGroup,
                  adminGroup,
                  cfgMin,
                  cfgGrace,
                  cfgReward,
                )
              } else {
                // The callback's text is shown as the error, and the list stays as it was because
                // nothing is reloaded.
                err.value = text
              }
            }
          },
        )
        HorizontalDivider(color = colors.outlineSoft)
      }
    }
  }
}
