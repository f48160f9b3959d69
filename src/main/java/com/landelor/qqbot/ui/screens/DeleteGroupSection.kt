/*
 * Renders the body of a group-deletion confirmation inside a caller's Column. The warning names
 * the group, the cancel button closes the prompt by writing false into the caller-owned
 * showDeleteConfirm state, and the delete button calls deleteGroup on the view model and then
 * onBack.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.deleteGroup
import com.landelor.qqbot.data.GroupInfo
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

@Composable
internal fun ColumnScope.DeleteGroupSection(
    groupNo: String,
    group: GroupInfo?,
    extraColors: ExtraColors,
    colorScheme: ColorScheme,
    onBack: () -> Unit,
    viewModel: AppViewModel,
    showDeleteConfirm: MutableState<Boolean>,
) {
    // When group is null, the raw groupNo is shown in place of a name.
    Text(
        text = "删除「${group?.name ?: groupNo}」会同时清除该群的全部功能配置，且不可恢复。确认删除？",
        style = AppTextStyles.bodyMedium,
        color = colorScheme.onSurface
    )
    Spacer(Modifier.height(12.dp))
    // Both buttons take weight 1f, so they split the row width equally after the 10 dp gap.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The lambda is remembered with no keys, so it keeps the showDeleteConfirm holder passed
        // on first composition.
        OutlinedButton(
            onClick = remember { { showDeleteConfirm.value = false } },
            modifier = Modifier.weight(1f).height(48.dp),
            shape = AppShapes.button
        ) {
            Text("取消")
        }
        // Keying on viewModel, groupNo and onBack rebuilds the lambda when any of them changes, so
        // a click never deletes a stale group number.
        Button(
            // Deletes the group, then leaves the detail screen
            onClick = remember(viewModel, groupNo, onBack) {
                {
                    viewModel.deleteGroup(groupNo)
                    onBack()
                }
            },
            modifier = Modifier.weight(1f).height(48.dp),
            shape = AppShapes.button,
            colors = ButtonDefaults.buttonColors(containerColor = extraColors.danger)
        ) {
            Text("删除")
        }
    }
}
