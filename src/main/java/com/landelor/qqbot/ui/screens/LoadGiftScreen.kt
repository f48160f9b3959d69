/*
 * Fetches a group's gift page through the view model, parses the JSON reply and writes the result
 * into Compose state holders owned by the caller. After a gift action, handleResult reads the
 * backend reply, shows a notice and then calls loadGiftScreen to refresh the page. Both functions
 * share the same busy flag, view, error, config-draft and draft-group holders. The busy flag is
 * set before each request and cleared first thing in the reply callback.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.giftPage
import com.landelor.qqbot.data.BackendV6356
import com.landelor.qqbot.data.BackendV6356.GiftCfg
import com.landelor.qqbot.data.BackendV6356.GiftView
import org.json.JSONObject

// State readers and writers for the gift screen's delegated values, and the loading and
// result handling that uses them.

private fun appUiStateOf(state: State<AppUiState>): AppUiState = state.value

private fun giftViewOf(view: MutableState<GiftView?>): GiftView? = view.value

private fun setGiftView(view: MutableState<GiftView?>, value: GiftView?) { view.value = value }

private fun loadErrorOf(loadError: MutableState<String?>): String? = loadError.value

private fun setLoadError(loadError: MutableState<String?>, value: String?) { loadError.value = value }

private fun busyOf(busy: MutableState<Boolean>): Boolean = busy.value

private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun noticeOf(notice: MutableState<String?>): String? = notice.value

private fun setNotice(notice: MutableState<String?>, value: String?) { notice.value = value }

private fun tabOf(tab: MutableState<String?>): String? = tab.value

private fun setTab(tab: MutableState<String?>, value: String?) { tab.value = value }

private fun importOpenOf(importOpen: MutableState<Boolean>): Boolean = importOpen.value

private fun setImportOpen(importOpen: MutableState<Boolean>, value: Boolean) { importOpen.value = value }

private fun importTextOf(importText: MutableState<String?>): String? = importText.value

private fun setImportText(importText: MutableState<String?>, value: String?) { importText.value = value }

private fun importNoteOf(importNote: MutableState<String?>): String? = importNote.value

private fun setImportNote(importNote: MutableState<String?>, value: String?) { importNote.value = value }

private fun redeemOpenOf(redeemOpen: MutableState<Boolean>): Boolean = redeemOpen.value

private fun setRedeemOpen(redeemOpen: MutableState<Boolean>, value: Boolean) { redeemOpen.value = value }

private fun redeemCodeOf(redeemCode: MutableState<String?>): String? = redeemCode.value

private fun setRedeemCode(redeemCode: MutableState<String?>, value: String?) { redeemCode.value = value }

private fun grantOpenOf(grantOpen: MutableState<Boolean>): Boolean = grantOpen.value

private fun setGrantOpen(grantOpen: MutableState<Boolean>, value: Boolean) { grantOpen.value = value }

private fun grantDaysOf(grantDays: MutableState<String?>): String? = grantDays.value

private fun setGrantDays(grantDays: MutableState<String?>, value: String?) { grantDays.value = value }

private fun grantPermanentOf(grantPermanent: MutableState<Boolean>): Boolean = grantPermanent.value

private fun setGrantPermanent(grantPermanent: MutableState<Boolean>, value: Boolean) { grantPermanent.value = value }

private fun cfgDraftOf(cfgDraft: MutableState<GiftCfg?>): GiftCfg? = cfgDraft.value

private fun setCfgDraft(cfgDraft: MutableState<GiftCfg?>, value: GiftCfg?) { cfgDraft.value = value }

/**
 * Widens the non-null draft group to String? so it can be compared directly with other nullable
 * group numbers.
 */
private fun cfgDraftGroupOf(cfgDraftGroup: MutableState<String>): String? = cfgDraftGroup.value

private fun setCfgDraftGroup(cfgDraftGroup: MutableState<String>, value: String) { cfgDraftGroup.value = value }

private fun twofaOf(twofa: MutableState<String?>): String? = twofa.value

private fun setTwofa(twofa: MutableState<String?>, value: String?) { twofa.value = value }

private fun lowStockTwofaOpenOf(lowStockTwofaOpen: MutableState<Boolean>): Boolean = lowStockTwofaOpen.value

private fun setLowStockTwofaOpen(lowStockTwofaOpen: MutableState<Boolean>, value: Boolean) { lowStockTwofaOpen.value = value }

internal fun loadGiftScreen(
  vm: AppViewModel,
  busy: MutableState<Boolean>,
  view: MutableState<GiftView?>,
  loadError: MutableState<String?>,
  cfgDraft: MutableState<GiftCfg?>,
  cfgDraftGroup: MutableState<String>,
  groupNo: String? = null,
) {
  setBusy(busy, true)
  // An explicit groupNo wins, otherwise the group of the currently shown view is reused, falling
  // back to an empty string when no view has loaded yet.
  val gno = groupNo ?: (giftViewOf(view)?.groupNo ?: "")
  vm.giftPage(gno) { ok, raw ->
    setBusy(busy, false)
    // A body that is not valid JSON becomes null, which sends control to the final branch, where
    // the raw text is shown as the error.
    val j = runCatching { JSONObject(raw) }.getOrNull()
    if (ok && j != null) {
      // A reply without an "ok" field counts as a failure, and a missing "msg" falls back to the
      // fixed text.
      if (!j.optBoolean("ok", false)) setLoadError(loadError, j.optString("msg", "加载失败"))
      else {
        val v = BackendV6356.parseGiftPage(j)
        // The draft is replaced only when none exists or the page belongs to a different group.
        // Reloading group "A" while the draft is for "A" keeps unsaved edits, while loading "B"
        // replaces the draft with B's cfg.
        if (cfgDraftOf(cfgDraft) == null || cfgDraftGroupOf(cfgDraftGroup) != v.groupNo) {
          setCfgDraft(cfgDraft, v.cfg)
          setCfgDraftGroup(cfgDraftGroup, v.groupNo)
        }
        setGiftView(view, v)
        // A successful load clears any earlier error so it stops showing alongside fresh data.
        setLoadError(loadError, null)
      }
    } else setLoadError(loadError, raw)
  }
}

/**
 * Processes the (ok, raw) reply of a gift action using the same JSON convention as the page load,
 * reporting through the notice holder instead of the load error.
 */
internal fun handleResult(
  busy: MutableState<Boolean>,
  notice: MutableState<String?>,
  vm: AppViewModel,
  view: MutableState<GiftView?>,
  loadError: MutableState<String?>,
  cfgDraft: MutableState<GiftCfg?>,
  cfgDraftGroup: MutableState<String>,
  ok: Boolean,
  raw: String,
  successMsg: String,
  close: (() -> Unit)? = null,
) {
  setBusy(busy, false)
  val j = runCatching { JSONObject(raw) }.getOrNull()
  if (ok && j != null) {
    if (j.optBoolean("ok", false)) {
      // Runs only on backend success, so a dialog passed as close stays open when the action is
      // refused.
      close?.invoke()
      setNotice(notice, j.optString("msg", successMsg))
      // No groupNo is passed, so the refresh reloads the group of the current view and sets busy
      // again until it returns.
      loadGiftScreen(vm, busy, view, loadError, cfgDraft, cfgDraftGroup)
    } else setNotice(notice, j.optString("msg", "操作失败"))
  } else setNotice(notice, raw)
}
