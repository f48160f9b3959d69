/*
 * Renders the gift card body from one GiftView snapshot: a header with the selected group number,
 * one chip per allowed group, a status box for the current group and the action buttons. The class
 * keeps no state of its own. It only reads the view and writes the MutableState holders it was
 * given. A chip tap passes the chosen group number, along with the busy, view, error and
 * config-draft holders, to loadGiftScreen. The buttons only set redeemOpen or grantOpen to true
 * and leave the response to whatever observes those flags. Content is an extension on BoxScope, so
 * it can only be called inside a Box.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.BackendV6356
import com.landelor.qqbot.ui.components.SelectableChip
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles

//  Body of the gift card: selected group header, group chips, status box and
//  the redeem / grant (admin only) action buttons.

internal class GiftCardContent(
    private val view: BackendV6356.GiftView,
    private val model: AppViewModel,
    private val busy: MutableState<Boolean>,
    private val viewState: MutableState<BackendV6356.GiftView?>,
    private val loadError: MutableState<String?>,
    private val cfgDraft: MutableState<BackendV6356.GiftCfg?>,
    private val cfgDraftGroup: MutableState<String>,
    private val redeemOpen: MutableState<Boolean>,
    private val grantOpen: MutableState<Boolean>,
) {

    /**
     * Every value shown comes from the view passed to the constructor, so a fresh snapshot needs a
     * new GiftCardContent instance.
     */
    @Composable
    fun BoxScope.Content() {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(40.dp).clip(AppShapes.iconTile).background(Color.White.copy(alpha = 0.16f)), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Redeem, null, modifier = Modifier.size(22.dp), tint = Color.White)
            }
            Spacer(Modifier.width(10.dp))
            // The weight makes this column take the width that is left beside the 40dp tile and
            // its 10dp spacer.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("选择群", color = Color.White.copy(alpha = 0.75f), style = AppTextStyles.label)
                // If groupNo is empty or whitespace only, the header shows "未选择" instead of a
                // blank title.
                Text(view.groupNo.ifBlank { "未选择" }, color = Color.White, style = AppTextStyles.titleMedium)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Chips appear in the order of view.allowed, and the chip whose number equals
            // view.groupNo is drawn as selected.
            for (gno in view.allowed) {
                // The suffix is added only when the group's status has effective set to true. For
                // example, group "123" with an effective status becomes "123 · 已开通". A group
                // missing from view.status gets no suffix.
                val label = gno + if (view.status[gno]?.effective == true) " · 已开通" else ""
                // Remembered so the chip callback stays stable across recompositions.
                val onChip = remember(gno, view, model) {
                    { if (gno != view.groupNo) loadGiftScreen(model, busy, viewState, loadError, cfgDraft, cfgDraftGroup, gno) }
                }
                // Tapping the chip that is already selected does nothing, because the callback
                // checks for this before calling loadGiftScreen.
                SelectableChip(text = label, selected = gno == view.groupNo, onClick = onChip)
            }
        }
        Spacer(Modifier.height(14.dp))
        // The status box below reflects only this one status, not the status of the other chips.
        val st = view.currentStatus()
        // The tint depends on effective alone, so a permanent group gets the same tint as any
        // other effective group.
        val boxTint = if (st.effective) Color(0xFF1B8A5A) else Color(0xFFB26A00)
        Surface(shape = AppShapes.chip, color = boxTint.copy(alpha = 0.28f)) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The headline shows "✓ 永久" for a permanent group, "✓ 已开通" for any other
                // effective one and "✗ 未开通" otherwise, so it agrees with the box tint.
                Text(if (st.permanent) "✓ 永久" else if (st.effective) "✓ 已开通" else "✗ 未开通", color = Color.White, style = AppTextStyles.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Shows "永久" when daysLeft is -1, otherwise the day count, e.g. 30 gives "30 天";
                // expireText is appended after the fixed prefix as it stands.
                Text("每日 / " + (if (st.daysLeft == -1) "永久" else "${st.daysLeft} 天") + " / \u00a7D" + st.expireText, color = Color.White.copy(alpha = 0.8f), style = AppTextStyles.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(
                onClick = remember { { redeemOpen.value = true } },
                shape = AppShapes.button,
                colors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(alpha = 0.18f), contentColor = Color.White),
            ) {
                Icon(Icons.Filled.Redeem, null, modifier = Modifier.size(15.dp))
                Spacer(Modifier.width(5.dp))
                Text("兑换礼包", style = AppTextStyles.labelSmall)
            }
            // Non-admins get no grant button, which leaves the row with only the redeem button.
            // grantOpen is then never set from this card.
            if (view.isAdmin) {
                // Like the redeem button, this lambda is remembered once and only flips grantOpen
                // to true. It never sets it back to false.
                Button(
                    onClick = remember { { grantOpen.value = true } },
                    shape = AppShapes.button,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(alpha = 0.18f), contentColor = Color.White),
                ) {
                    Icon(Icons.Filled.VerifiedUser, null, modifier = Modifier.size(15.dp))
                    Spacer(Modifier.width(5.dp))
                    Text("授权", style = AppTextStyles.labelSmall)
                }
            }
        }
        }
    }
}
