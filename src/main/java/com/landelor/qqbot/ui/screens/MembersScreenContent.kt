/*
 * Renders a group's member list inside a Column: a notice when no members are loaded, otherwise a
 * search field and one row per member with a divider after each. State lives in the MutableState
 * holders passed in, and every row action goes through membersScreenAct with the member and an
 * action name. The search field writes searchState, but the rows come from the filtered list given
 * at construction.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.GroupMember
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/**
 * Its operator invoke takes a ColumnScope, so an instance can be called from any Column body.
 */
private class MembersScreenContent(
  private val extra: ExtraColors,
  private val filtered: List<GroupMember>,
  private val membersState: MutableState<List<GroupMember>>,
  private val searchState: MutableState<String>,
  private val scheme: ColorScheme,
  private val vm: AppViewModel,
  private val busyState: MutableState<Boolean>,
  private val selectedGroupState: MutableState<String>,
  private val loadingState: MutableState<Boolean>,
  private val errState: MutableState<String>,
  private val loadedOnceState: MutableState<Boolean>,
  private val sourceTextState: MutableState<String>,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    // This checks the full member list, not filtered, so a search that matches no one still shows
    // the search field with no rows below it.
    if (membersState.value.isEmpty()) {
      Text("未获取到成员，请确认群已接入协议端", color = extra.muted, style = AppTextStyles.bodyMedium)
    } else {
      OutlinedTextField(
        value = searchState.value,
        onValueChange = { searchState.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("搜索") },
        singleLine = true,
        shape = AppShapes.field,
      )
      Spacer(Modifier.height(8.dp))
      filtered.forEach { m ->
        val onBan = remember(vm, m) {
          {
            // Only the ban action passes the extra argument, 10.
            membersScreenAct(vm, busyState, selectedGroupState, loadingState, errState, loadedOnceState, membersState, sourceTextState, m, "ban", 10)
          }
        }
        val onUnban = remember(vm, m) {
          {
            membersScreenAct(vm, busyState, selectedGroupState, loadingState, errState, loadedOnceState, membersState, sourceTextState, m, "unban")
          }
        }
        val onKick = remember(vm, m) {
          {
            membersScreenAct(vm, busyState, selectedGroupState, loadingState, errState, loadedOnceState, membersState, sourceTextState, m, "kick")
          }
        }
        val onBlacklist = remember(vm, m) {
          {
            membersScreenAct(vm, busyState, selectedGroupState, loadingState, errState, loadedOnceState, membersState, sourceTextState, m, "blacklist")
          }
        }
        // Reading busyState.value here recomposes the rows when it changes, so each row gets the
        // current busy flag.
        MemberRow(m, busyState.value, extra, scheme, onBan, onUnban, onKick, onBlacklist)
        HorizontalDivider(color = extra.outlineSoft)
      }
    }
  }
}
