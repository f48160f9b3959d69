/*
 * Shows the bot management list and the add/edit form for bot entries stored as JSON under the
 * "bots" key of the app state's raw data. The list reads entries from the state, and any change to
 * one row (enable, disable or delete) copies the raw array, edits the copy and hands the whole
 * array to the view model's saveBots. The edit screen seeds one MutableState per field from a copy
 * of the chosen entry and passes those holders to the card helpers in this file. It leaves the
 * screen once a started save ends with the state no longer busy and no error set. The small
 * private composables near the end only supply labels, hints and parameter-forwarding wrappers.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.ui.theme.ExtraColors
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.refreshAvatars
import com.landelor.qqbot.refreshBotProfile
import com.landelor.qqbot.saveBots
import com.landelor.qqbot.testBot
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.GradientCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.components.RemoteAvatar
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each entry is re-parsed from its text, so rows never share objects with state.rawData. Entries
 * that are not objects are skipped, and a missing "bots" key gives an empty list.
 */
private fun botsOf(raw: JSONObject): List<JSONObject> = raw.optJSONArray("bots").let { arr ->
  val out = mutableListOf<JSONObject>()
  if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(JSONObject(it.toString())) }
  out
}
// Missing keys and JSON null both read as an empty string.
private fun JSONObject.text(key: String): String = opt(key)?.toString()?.takeIf { it != "null" }.orEmpty()

/**
 * Returns a detached copy made by serialising and re-parsing, so callers can put or drop entries
 * without touching the state's own array. It returns an empty array when the key is absent.
 */
internal fun JSONObject.rawBotArray(): JSONArray {
  return optJSONArray("bots")?.let { JSONArray(it.toString()) } ?: JSONArray()
}

/**
 * A custom avatar always wins. With none set, an official bot gets an empty string. Any other bot
 * gets a URL built from its qq value only when that is 5 to 12 digits: "12345" qualifies, while
 * "1234" or "12a45" give an empty string.
 */
private fun JSONObject.botAvatarOf(): String {
  val custom = text("avatar")
  if (custom.isNotBlank()) return custom
  if (text("platform") == "official") return ""
  val qq = text("qq")
  return if (qq.matches(Regex("\\d{5,12}"))) "https://q1.qlogo.cn/g?b=qq&nk=$qq&s=100" else ""
}

/**
 * Only one row can show the delete confirmation at a time, because pendingDelete holds a single
 * index. Passing -1 to onEdit asks the editor for a new bot.
 */
@Composable
fun BotManageScreen(vm: AppViewModel, onBack: () -> Unit, onEdit: (Int) -> Unit) {
  // The bot list is rebuilt from rawData on every recomposition, so it always reflects the latest
  // state emission.
  val state by vm.state.collectAsState(); val cs = MaterialTheme.colorScheme; val extra = LocalExtraColors.current; val bots = botsOf(state.rawData)
  // A null value means no confirmation is open. Setting another index moves the confirmation to
  // that row.
  var pendingDelete by remember { mutableStateOf<Int?>(null) }
  // The add button stays disabled for non-admins, and both refresh actions are disabled while the
  // view model is busy.
  PageScaffold(title="机器人管理", onBack=onBack, subtitle="共 ${bots.size} 个实例 · 配置实时写回服务器", actions={ IconButton(onClick={vm.refresh()}, enabled=!state.busy){ refreshIcon() } }, heroExtra={ Box(Modifier.fillMaxWidth().background(cs.surface), contentAlignment=Alignment.TopStart){ PrimaryActionButton("＋ 添加机器人", onClick={onEdit(-1)}, enabled=state.isAdmin, loading=state.busy) } }) {
    // Non-admins see only the hint card; the refresh buttons and the list are not composed at all.
    if (!state.isAdmin) AppCard(Modifier.fillMaxWidth()) { notAdminHint(cs, extra) } else {
      Row(Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.spacedBy(10.dp), verticalAlignment=Alignment.Top) {
        FilledTonalButton(onClick={vm.refreshAvatars()}, modifier=Modifier.weight(1f), enabled=!state.busy, shape=AppShapes.button){ refreshAvatarsLabel() }
        OutlinedButton(onClick={vm.refresh()}, modifier=Modifier.weight(1f), enabled=!state.busy, shape=AppShapes.button){ refreshLabel() }
      }
      Spacer(Modifier.height(16.dp)); PageSectionLabel("机器人列表 · ${bots.size} 个")
      // The forEachIndexed index is what the edit, toggle and delete callbacks use to address the
      // raw array.
      if (bots.isEmpty()) AppCard(Modifier.fillMaxWidth()) { emptyBotsHint(extra) } else bots.forEachIndexed { index, row ->
        BotManageRow(row,state.busy,pendingDelete==index,{onEdit(index)},{vm.testBot(row.text("id"))},{val id=row.text("id");if(row.text("platform")=="official")vm.refreshBotProfile(id)else vm.showToast("OneBot 机器人会在「测试连接」时自动同步 QQ 号与头像")},{target->
          val arr=state.rawData.rawBotArray();val item=arr.optJSONObject(index)?:JSONObject(row.toString());item.put("enabled",target);arr.put(index,item)
          vm.saveBots(arr, if(target)"机器人已启用" else "机器人已停用")
        },{pendingDelete=index},{pendingDelete=null},{val arr=state.rawData.rawBotArray();val out=JSONArray();for(i in 0 until arr.length()){if(i!=index)arr.optJSONObject(i)?.let(out::put)};pendingDelete=null;vm.saveBots(out, "机器人已删除")})
        Spacer(Modifier.height(10.dp))
      }
    }
  }
}

/**
 * An index below zero, an index past the list, or an empty stored object all make isNew true. That
 * changes the title and makes the enabled switch default to on.
 */
@Composable
fun BotEditScreen(vm: AppViewModel, index: Int, onBack: () -> Unit) {
  val state by vm.state.collectAsState(); val cs = MaterialTheme.colorScheme; val extra = LocalExtraColors.current
  // This is keyed on index only, so a reload of rawData after a save does not overwrite what the
  // user has typed.
  val initial = remember(index) { if (index >= 0) state.rawData.optJSONArray("bots")?.optJSONObject(index)?.let { JSONObject(it.toString()) } ?: JSONObject() else JSONObject() }
  val isNew = index < 0 || initial.length() == 0
  // Every field is remembered per index. Blank stored values fall back to the defaults written
  // here: official platform, an API base, a local endpoint and a protocol name.
  val platform=remember(index){mutableStateOf(initial.text("platform").ifBlank{"official"})}; val nick=remember(index){mutableStateOf(initial.text("nick"))}; val qq=remember(index){mutableStateOf(initial.text("qq"))}
  val appId=remember(index){mutableStateOf(initial.text("appId"))}; val appSecret=remember(index){mutableStateOf(initial.text("appSecret"))}; val apiBase=remember(index){mutableStateOf(initial.text("apiBase").ifBlank{"https://api.sgroup.qq.com"})}
  val endpoint=remember(index){mutableStateOf(initial.text("endpoint").ifBlank{"http://127.0.0.1:3000"})}; val protocol=remember(index){mutableStateOf(initial.text("protocol").ifBlank{"NapCatQQ"})}
  val avatar=remember(index){mutableStateOf(initial.text("avatar"))}; val addFriend=remember(index){mutableStateOf(initial.text("addFriendUrl"))}; val inviteGroup=remember(index){mutableStateOf(initial.text("inviteGroupUrl"))}; val note=remember(index){mutableStateOf(initial.text("note"))}
  // sandbox defaults to false and autoGroup to true. An existing bot that has no enabled key opens
  // disabled.
  val sandbox=remember(index){mutableStateOf(initial.optBoolean("sandbox",false))}; val autoGroup=remember(index){mutableStateOf(initial.optBoolean("autoGroup",true))}; val enabled=remember(index){mutableStateOf(if(isNew) true else initial.optBoolean("enabled",false))}
  // These two are not keyed on index. saveStarted arms the exit effect below, and localError holds
  // messages produced in this screen.
  val localError = remember { mutableStateOf<String?>(null) }; val saveStarted=remember{mutableStateOf(false)}
  // Leave the editor once a submitted save has finished without an error.
  LaunchedEffect(saveStarted.value,state.busy){if(saveStarted.value&&!state.busy&&state.error==null)onBack()}
  // Any platform value other than "official" is shown as OneBot, both here and in the credential
  // card below.
  val title=if(isNew)"添加机器人" else "编辑机器人"; val subtitle=if(platform.value=="official")"腾讯官方机器人 · Webhook" else "OneBot v11 · 协议端"
  // The header receives every field holder plus vm, localError and saveStarted, and is the only
  // place here that gets saveStarted, so whatever sets it there arms the exit effect.
  PageScaffold(title,onBack,subtitle=subtitle,heroExtra={botEditHeader(cs,isNew,nick,platform,appId,appSecret,qq,state,index,enabled,note,addFriend,inviteGroup,avatar,apiBase,sandbox,autoGroup,protocol,endpoint,vm,localError,saveStarted)}) {
    GradientCard(Modifier.fillMaxWidth()){editAvatarCard(avatar,nick,platform)}
    Spacer(Modifier.height(16.dp)); AppCard(Modifier.fillMaxWidth()){editPlatformCard(platform,nick,enabled,cs,extra)}
    // Only the credentials for the current platform are composed. The other platform's field
    // states stay in memory with their values.
    Spacer(Modifier.height(14.dp)); if(platform.value=="official")AppCard(Modifier.fillMaxWidth()){officialCredentials(appId,appSecret,extra,apiBase,isNew,sandbox,cs,autoGroup)} else AppCard(Modifier.fillMaxWidth()){onebotCredentials(qq,protocol,endpoint)}
    Spacer(Modifier.height(14.dp)); AppCard(Modifier.fillMaxWidth()){advancedCard(avatar,extra,addFriend,inviteGroup,note)}
    // A local error takes precedence over the state's error, and a blank state error is not shown.
    if(localError.value!=null||!state.error.isNullOrBlank()){Spacer(Modifier.height(12.dp));Text(localError.value?:state.error.orEmpty(),color=extra.danger,style=AppTextStyles.bodyMedium)}
    Spacer(Modifier.height(12.dp)); Text("保存后服务端会立即回读并自动补齐群头像与机器人头像，无需重启应用。",color=extra.muted,style=AppTextStyles.labelRegular)
  }
}

/**
 * Holds no state of its own; every action goes back through a callback. The number line shows
 * appId for official bots and qq for others, falling back to id when that is blank. Official bots
 * always show online, while others use the stored online flag, defaulting to offline.
 */
@Composable
private fun BotManageRow(row:JSONObject,busy:Boolean,confirmingDelete:Boolean,onEdit:()->Unit,onTest:()->Unit,onRefreshProfile:()->Unit,onToggle:(Boolean)->Unit,onAskDelete:()->Unit,onCancelDelete:()->Unit,onConfirmDelete:()->Unit){
  val cs=MaterialTheme.colorScheme;val extra=LocalExtraColors.current;val official=row.text("platform")=="official";val nick=row.text("nick").ifBlank{"未命名机器人"};val number=row.text(if(official)"appId" else "qq").ifBlank{row.text("id")};val enabled=row.optBoolean("enabled",false);val online=if(official)true else row.optBoolean("online",false)
  AppCard(Modifier.fillMaxWidth(),shape=AppShapes.cardSmall,padding=PaddingValues(14.dp)){
    // The switch passes the requested new value to onToggle and is disabled while busy, so toggles
    // cannot stack during a save.
    Row(verticalAlignment=Alignment.CenterVertically){RemoteAvatar(row.botAvatarOf(),nick,size=48.dp,fallbackColor=cs.primary);Spacer(Modifier.width(12.dp));Column(Modifier.weight(1f)){Text(nick,color=cs.onSurface,style=AppTextStyles.titleMedium);Spacer(Modifier.height(3.dp));Text("$number · ${if(official)"QQ 开放平台" else "OneBot v11"}",color=extra.muted,style=AppTextStyles.labelRegular);Spacer(Modifier.height(6.dp));Row(horizontalArrangement=Arrangement.spacedBy(6.dp)){StatusChip(if(online)"在线" else "离线",if(online)extra.success else extra.muted);StatusChip(if(enabled)"已启用" else "已停用",if(enabled)cs.primary else extra.warning)}};Switch(checked=enabled,onCheckedChange=onToggle,enabled=!busy)}
    // The action row scrolls sideways so all four buttons stay reachable on narrow screens, each
    // at least 44dp tall.
    Spacer(Modifier.height(10.dp));Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),horizontalArrangement=Arrangement.spacedBy(4.dp),verticalAlignment=Alignment.CenterVertically){TextButton(onClick=onEdit,modifier=Modifier.heightIn(min=44.dp)){editLabel()};TextButton(onClick=onTest,modifier=Modifier.heightIn(min=44.dp)){testLabel()};TextButton(onClick=onRefreshProfile,modifier=Modifier.heightIn(min=44.dp)){profileLabel()};TextButton(onClick=onAskDelete,modifier=Modifier.heightIn(min=44.dp),colors=ButtonDefaults.textButtonColors(contentColor=extra.danger)){deleteLabel()}}
    // The confirmation card is composed only for the row whose index matches pendingDelete.
    if(confirmingDelete){Spacer(Modifier.height(8.dp));AppCard(Modifier.fillMaxWidth(),shape=AppShapes.cardSmall,container=extra.danger.copy(alpha=.06f),padding=PaddingValues(12.dp)){confirmDeleteCard(nick,cs,onCancelDelete,onConfirmDelete,extra)}}
  }
}

// ─── 列表 / 编辑页片段：编辑页各卡片由 BotEdit* 片段承担 ─────────────────────

@Composable
private fun refreshIcon() = Icon(Icons.Default.Refresh, contentDescription = "刷新")

/**
 * Emits two Text nodes without its own layout, so they stack according to the caller's card
 * content.
 */
@Composable
private fun notAdminHint(cs: ColorScheme, extra: ExtraColors) {
  Text("仅管理员可管理机器人实例", color = cs.onSurface, style = AppTextStyles.titleMedium)
  Text("请使用管理员账号登录后再试。", color = extra.muted, style = AppTextStyles.labelRegular)
}

@Composable
private fun refreshAvatarsLabel() = Text("刷新头像")

@Composable
private fun refreshLabel() = Text("刷新列表")

@Composable
private fun emptyBotsHint(extra: ExtraColors) = Text("暂无机器人，点击上方「添加机器人」创建。", color = extra.muted, style = AppTextStyles.bodyMedium)

/**
 * State is wrapped with rememberUpdatedState so the content built here reads the newest AppUiState
 * on each recomposition rather than the value captured first. The built content is invoked at
 * once.
 */
@Composable
private fun botEditHeader(
  cs: ColorScheme, isNew: Boolean, nick: MutableState<String>, platform: MutableState<String>, appId: MutableState<String>,
  appSecret: MutableState<String>, qq: MutableState<String>, state: AppUiState, index: Int, enabled: MutableState<Boolean>,
  note: MutableState<String>, addFriend: MutableState<String>, inviteGroup: MutableState<String>, avatar: MutableState<String>,
  apiBase: MutableState<String>, sandbox: MutableState<Boolean>, autoGroup: MutableState<Boolean>, protocol: MutableState<String>,
  endpoint: MutableState<String>, vm: AppViewModel, localError: MutableState<String?>, saveStarted: MutableState<Boolean>,
) = BotEditScreenContent(cs, isNew, nick, platform, appId, appSecret, qq, rememberUpdatedState(state), index, enabled, note, addFriend,
  inviteGroup, avatar, apiBase, sandbox, autoGroup, protocol, endpoint, vm, localError, saveStarted)()

/**
 * The Box scope is passed as the receiver when the returned content is invoked.
 */
@Composable
private fun editAvatarCard(avatar: MutableState<String>, nick: MutableState<String>, platform: MutableState<String>) =
  Box { BotEditCardContent(avatar, nick, platform)(this) }

/**
 * The chips store "official" or "onebot" in platform, which switches the credential card and
 * subtitle of the edit screen.
 */
@Composable
private fun editPlatformCard(platform: MutableState<String>, nick: MutableState<String>, enabled: MutableState<Boolean>, cs: ColorScheme, extra: ExtraColors) {
  PageSectionLabel("接入方式")
  OptionChips(listOf("official" to "QQ 开放平台", "onebot" to "OneBot v11"), platform.value, { platform.value = it })
  Spacer(Modifier.height(12.dp))
  OutlinedTextField(value = nick.value, onValueChange = { nick.value = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("机器人昵称") }, shape = AppShapes.field)
  Spacer(Modifier.height(8.dp))
  Row(verticalAlignment = Alignment.CenterVertically) {
    Column(Modifier.weight(1f)) {
      Text("启用", color = cs.onSurface, style = AppTextStyles.bodyMedium)
      Text("停用后该机器人不再处理消息", color = extra.muted, style = AppTextStyles.labelRegular)
    }
    // This switch only changes local form state; nothing is written until the save is triggered.
    Switch(checked = enabled.value, onCheckedChange = { enabled.value = it })
  }
}

/**
 * Only reorders the arguments for BotEditColumnContent; the ColumnScope receiver is passed along
 * implicitly.
 */
@Composable
private fun ColumnScope.officialCredentials(
  appId: MutableState<String>, appSecret: MutableState<String>, extra: ExtraColors, apiBase: MutableState<String>, isNew: Boolean,
  sandbox: MutableState<Boolean>, cs: ColorScheme, autoGroup: MutableState<Boolean>,
) = BotEditColumnContent(isNew, appId, appSecret, apiBase, sandbox, autoGroup, extra, cs)

/**
 * The returned content is invoked with this ColumnScope so it lays out inside the surrounding
 * card.
 */
@Composable
private fun ColumnScope.onebotCredentials(qq: MutableState<String>, protocol: MutableState<String>, endpoint: MutableState<String>) =
  BotEditConnectionSection(qq, protocol, endpoint)(this)

/**
 * Works the same way as onebotCredentials, for the avatar, friend and group link, and note fields.
 */
@Composable
private fun ColumnScope.advancedCard(avatar: MutableState<String>, extra: ExtraColors, addFriend: MutableState<String>, inviteGroup: MutableState<String>, note: MutableState<String>) =
  BotEditProfileSection(avatar, extra, addFriend, inviteGroup, note)(this)

@Composable
private fun editLabel() = Text("编辑")

@Composable
private fun testLabel() = Text("测试连接")

@Composable
private fun profileLabel() = Text("同步资料")

@Composable
private fun deleteLabel() = Text("删除")

/**
 * Cancel and confirm only call the callbacks. The row's owner decides what deletion does, and
 * confirm is coloured with the danger colour.
 */
@Composable
private fun confirmDeleteCard(nick: String, cs: ColorScheme, onCancel: () -> Unit, onConfirm: () -> Unit, extra: ExtraColors) {
  Text("确认删除「$nick」？删除后配置立即写回服务器。", color = cs.onSurface, style = AppTextStyles.bodyMedium)
  Spacer(Modifier.height(8.dp))
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    OutlinedButton(onClick = onCancel, shape = AppShapes.button) { Text("取消") }
    Button(onClick = onConfirm, shape = AppShapes.button, colors = ButtonDefaults.buttonColors(containerColor = extra.danger)) { Text("确认删除") }
  }
}
