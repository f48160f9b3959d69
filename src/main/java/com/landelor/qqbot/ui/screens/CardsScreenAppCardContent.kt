/*
 * Renders the card-batch section of an app card. It shows a header toggle, totals, a form that
 * builds a new batch request, a panel of freshly generated codes, a list of existing batches with
 * copy and two-step delete, and a short redemption log. Every form field and panel flag is a
 * MutableState handed in by the caller, so the class keeps no state of its own, and inputs live as
 * long as the caller keeps them. Reads come from the AppUiState in state. Writes go through vm
 * (createBatch, deleteBatch, showToast) and the clipboard. A successful generate fills batchCodes,
 * which in turn drives the generated-codes panel.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.deleteBatch
import com.landelor.qqbot.createBatch
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors
import org.json.JSONObject

/**
 * Binds the shared UI state objects to one composable body; the caller must pass the same
 * MutableState instances on every composition or inputs and flags reset.
 */
internal class CardsScreenAppCardContent(
  private val vm: AppViewModel,
  private val clipboard: ClipboardManager,
  private val extra: ExtraColors,
  private val cs: ColorScheme,
  private val batchOpen: MutableState<Boolean>,
  private val state: State<AppUiState>,
  private val batchFormOpen: MutableState<Boolean>,
  private val bName: MutableState<String>,
  private val bPlan: MutableState<String>,
  private val bKind: MutableState<String>,
  private val bCount: MutableState<String>,
  private val bDiscount: MutableState<String>,
  private val bTrial: MutableState<Boolean>,
  private val bValidFrom: MutableState<String>,
  private val bValidUntil: MutableState<String>,
  private val bNote: MutableState<String>,
  private val bTwofa: MutableState<String>,
  private val batchCodes: MutableState<List<String>>,
  private val pendingBatchDelete: MutableState<String?>,
) {
  @Composable
  operator fun invoke(appCard: ColumnScope) {
    appCard.run {
                // Header
                Row(verticalAlignment = Alignment.CenterVertically) {
                  Column(Modifier.weight(1f)) {
                    Text("卡密批次", style = AppTextStyles.titleMedium, color = cs.onSurface)
                    Text(
                      "批量出卡 · 试用卡 · 折扣 · 有效期 · 兑付台账",
                      style = AppTextStyles.labelRegular, color = extra.muted,
                    )
                  }
                  // Flipping batchOpen only hides or shows the section below; the form values sit
                  // in external state, so collapsing keeps whatever was typed.
                  FilledTonalButton(
                    onClick = { batchOpen.value = !batchOpen.value },
                    shape = AppShapes.button,
                  ) {
                    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(if (batchOpen.value) "收起" else "新建批次", style = AppTextStyles.labelBold)
                  }
                }

                // Stats, form, generated codes, batch list and log are composed only while the
                // section is expanded.
                if (batchOpen.value) {
                  Spacer(Modifier.height(14.dp))
                  // Stats
                  Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                  ) {
                    // Totals span every batch in state, not just the 30 rows drawn later; batches
                    // with counts 10 and 5 give 15 generated cards.
                    val totalCards = state.value.batches.sumOf { it.count }
                    val totalUsed = state.value.batches.sumOf { it.used }
                    BatchStatTile("批次", state.value.batches.size, cs.primary, Modifier.weight(1f))
                    BatchStatTile("生成卡密", totalCards, extra.success, Modifier.weight(1f))
                    BatchStatTile("已兑付", totalUsed, extra.accentPurple, Modifier.weight(1f))
                    BatchStatTile("兑付记录", state.value.batchLogs.size, extra.warning, Modifier.weight(1f))
                  }

                  Spacer(Modifier.height(14.dp))
                  // New batch form
                  Row(verticalAlignment = Alignment.CenterVertically) {
                    PageSectionLabel("生成新批次", Modifier.weight(1f))
                    TextButton(onClick = { batchFormOpen.value = !batchFormOpen.value }) {
                      Text(
                        if (batchFormOpen.value) "收起 ∨" else "展开 ▼",
                        style = AppTextStyles.labelBold, color = cs.primary,
                      )
                    }
                  }
                  // The input fields exist only while batchFormOpen is true, but their values
                  // persist in the shared state when the form is folded.
                  if (batchFormOpen.value) {
                    OutlinedTextField(
                      value = bName.value, onValueChange = { bName.value = it },
                      modifier = Modifier.fillMaxWidth(),
                      label = { Text("批次名称") }, placeholder = { Text("如：活动赠卡") },
                      shape = AppShapes.field,
                      singleLine = true,
                    )
                    Spacer(Modifier.height(12.dp))
                    PageSectionLabel("面额")
                    // The chosen plan string goes straight into bPlan, which generate later sends
                    // unchanged as "plan".
                    OptionChips(Plans, bPlan.value) { bPlan.value = it }
                    Spacer(Modifier.height(10.dp))
                    PageSectionLabel("卡密用途（批次暂不支持 AD- 卡密）")
                    OptionChips(BatchKinds, bKind.value) { bKind.value = it }
                    Spacer(Modifier.height(12.dp))
                    Row(
                      horizontalArrangement = Arrangement.spacedBy(10.dp),
                      verticalAlignment = Alignment.Top,
                    ) {
                      // Keeps digits only and at most two of them, so the stored text is 0 to 99;
                      // generate then narrows it to 1 to 50.
                      OutlinedTextField(
                        value = bCount.value, onValueChange = { bCount.value = it.filter(Char::isDigit).take(2) },
                        modifier = Modifier.weight(1f), label = { Text("数量") }, shape = AppShapes.field,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
                      )
                      // Up to three digits are kept (0 to 999); generate clamps the number to 0 to
                      // 100, so "250" becomes 100.
                      OutlinedTextField(
                        value = bDiscount.value, onValueChange = { bDiscount.value = it.filter(Char::isDigit).take(3) },
                        modifier = Modifier.weight(1f), label = { Text("折扣 %") }, shape = AppShapes.field,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
                      )
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                      Text("标记为试用卡", style = AppTextStyles.bodyMedium, color = cs.onSurface)
                      Spacer(Modifier.weight(1f))
                      Switch(checked = bTrial.value, onCheckedChange = { bTrial.value = it })
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                      value = bValidFrom.value, onValueChange = { bValidFrom.value = it },
                      modifier = Modifier.fillMaxWidth(),
                      label = { Text("生效日期") }, placeholder = { Text("yyyy-MM-dd") },
                      shape = AppShapes.field, singleLine = true,
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                      value = bValidUntil.value, onValueChange = { bValidUntil.value = it },
                      modifier = Modifier.fillMaxWidth(),
                      label = { Text("到期日期") }, placeholder = { Text("yyyy-MM-dd") },
                      shape = AppShapes.field, singleLine = true,
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                      value = bNote.value, onValueChange = { bNote.value = it },
                      modifier = Modifier.fillMaxWidth(), label = { Text("备注") },
                      shape = AppShapes.field, singleLine = true,
                    )
                    // The code field appears only when two-factor is enabled, yet generate passes
                    // bTwofa's trimmed text to createBatch either way.
                    if (state.value.twofaEnabled) {
                      Spacer(Modifier.height(8.dp))
                      OutlinedTextField(
                        value = bTwofa.value, onValueChange = { bTwofa.value = it.filter(Char::isDigit).take(6) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("二次验证码") }, placeholder = { Text("6 位数字") },
                        shape = AppShapes.field,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
                      )
                    }
                    Spacer(Modifier.height(12.dp))
                    // Cached per vm and appCard; the lambda reads each MutableState's value at
                    // click time, so it always sees current input despite being remembered.
                    val generate = remember(vm, appCard) { generate@{
                      // A blank or whitespace-only name stops here with a toast and no request is
                      // made.
                      if (bName.value.isBlank()) {
                        vm.showToast("请先填写批次名称")
                        return@generate
                      }
                      // Parsing example: "0" becomes 1, "75" becomes 50, and empty or unparsable
                      // text falls back to 10.
                      val n = bCount.value.toIntOrNull()?.coerceIn(1, 50) ?: 10
                      // Text fields are trimmed before sending; the dates go as raw strings, with
                      // no check against the yyyy-MM-dd hint.
                      val batch = JSONObject()
                        .put("name", bName.value.trim()).put("plan", bPlan.value).put("kind", bKind.value)
                        .put("count", n).put("trial", bTrial.value)
                        .put("discount", bDiscount.value.toIntOrNull()?.coerceIn(0, 100) ?: 100)
                        .put("validFrom", bValidFrom.value.trim()).put("validUntil", bValidUntil.value.trim())
                        .put("note", bNote.value.trim())
                      // The callback gets a success flag and the response body; on failure nothing
                      // here changes, so the form stays open with its inputs for a retry.
                      vm.createBatch(batch, bTwofa.value.trim()) { ok, resp ->
                        if (ok) {
                          // runCatching turns a body that is not a JSON object into null, which
                          // leaves the code list empty.
                          val arr = runCatching { JSONObject(resp).optJSONArray("cards") }.getOrNull()
                          // Walks the "cards" array and keeps each entry's "code"; entries that
                          // are not objects or whose code is missing or blank are skipped.
                          val codes = buildList { if (arr != null) for (i in 0 until arr.length()) {
                            val c = arr.optJSONObject(i)?.optString("code", "").orEmpty()
                            if (c.isNotBlank()) add(c)
                          } }
                          // Replaces, rather than appends to, any codes shown from an earlier
                          // batch.
                          batchCodes.value = codes
                          batchFormOpen.value = false
                          // Only the name and verification code are cleared; plan, kind, count,
                          // discount, trial, dates and note carry over to the next batch.
                          bName.value = ""; bTwofa.value = ""
                        }
                      }
                    } }
                    // batchBusy from the view model drives the button's loading look.
                    PrimaryActionButton(
                      label = "生成批次", onClick = generate, loading = state.value.batchBusy,
                    )
                  }
                  // generated codes panel
                  if (batchCodes.value.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    // The panel shows while batchCodes is non-empty; clearing it empties the list
                    // and the panel disappears on the next composition.
                    GeneratedCodesCard(
                      codes = batchCodes.value,
                      onCopyOne = remember(clipboard, vm) { { code ->
                        clipboard.setText(AnnotatedString(code))
                        vm.showToast("卡密已复制：$code")
                      } },
                      onCopyAll = remember(clipboard, vm, batchCodes) { {
                        clipboard.setText(AnnotatedString(batchCodes.value.joinToString("\n")))
                        vm.showToast("已复制 ${batchCodes.value.size} 张批次卡密")
                      } },
                      onClear = { batchCodes.value = emptyList() },
                    )
                  }

                  Spacer(Modifier.height(14.dp))
                  PageSectionLabel("批次明细 · ${state.value.batches.size} 个")
                  if (state.value.batches.isEmpty()) {
                    Text(
                      "暂无批次，点上方「＋ 新建」批量出卡。",
                      style = AppTextStyles.labelRegular, color = extra.muted,
                    )
                  } else {
                    // At most the first 30 batches are drawn, while the heading above counts all
                    // of them.
                    state.value.batches.take(30).forEach { b ->
                      val onCopy = remember(clipboard, vm, b) { {
                        // Copies the codes the batch object carries, one per line, and the toast
                        // reports how many were copied.
                        clipboard.setText(AnnotatedString(b.codes.joinToString("\n")))
                        vm.showToast("已复制展示的 ${b.codes.size} 张卡密")
                      } }
                      // A single pendingBatchDelete id means only one row can await confirmation;
                      // selecting another row moves the prompt there.
                      val onSelect = remember(b) { { pendingBatchDelete.value = b.id } }
                      val isPending = pendingBatchDelete.value == b.id
                      // Not remembered, so a new lambda is built on each recomposition; it just
                      // clears the pending id.
                      val onCancel = { pendingBatchDelete.value = null }
                      // Deletion is requested first, then the pending id is cleared so no row
                      // keeps its confirm state.
                      val onConfirm = remember(vm, b) { {
                        vm.deleteBatch(b.id)
                        pendingBatchDelete.value = null
                      } }
                      BatchRow(
                        batch = b,
                        onCopy = onCopy,
                        onSelect = onSelect,
                        isPending = isPending,
                        onCancel = onCancel,
                        onConfirm = onConfirm,
                      )
                      Spacer(Modifier.height(10.dp))
                    }
                  }

                  // Redemption log
                  if (state.value.batchLogs.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    // The count in the label matches take(10) below: 25 records read "10", 4
                    // records read "4".
                    PageSectionLabel("兑付记录 · 最近 ${minOf(state.value.batchLogs.size, 10)} 条")
                    state.value.batchLogs.take(10).forEach { l ->
                      Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.ReceiptLong, contentDescription = null, modifier = Modifier.size(17.dp), tint = cs.primary)
                        Spacer(Modifier.width(9.dp))
                        Column(Modifier.weight(1f)) {
                          // A blank user or group number is shown as a dash so the line keeps its
                          // shape.
                          Text(
                            "${l.user.ifBlank { "—" }} · 群 ${l.groupNo.ifBlank { "—" }}",
                            style = AppTextStyles.bodyMedium, color = cs.onSurface, maxLines = 1,
                          )
                          Text(l.code, style = AppTextStyles.labelRegular, color = extra.muted, maxLines = 1)
                        }
                        // Shows only the first ten characters of time, which is the date part when
                        // the time string begins with a yyyy-MM-dd stamp.
                        Text(l.time.take(10), style = AppTextStyles.labelRegular, color = extra.muted)
                      }
                    }
                  }
                }
              }
  }
}
