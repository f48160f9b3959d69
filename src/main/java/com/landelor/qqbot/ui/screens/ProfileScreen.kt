package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.InfoRow
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.components.RemoteAvatar
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

/** 我的（Tab 3）：账号概况、各设置页入口、深色模式、指纹登录与退出登录。 */
@Composable
fun ProfileScreen(
    vm: AppViewModel,
    darkTheme: Boolean,
    onDarkChange: (Boolean) -> Unit,
    onBotAccounts: () -> Unit,
    onAiChat: () -> Unit,
    onLogout: () -> Unit,
    onNavigate: (String) -> Unit,
) {
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    var askPassword by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppDimens.screenPadding)
            .padding(top = 16.dp, bottom = 32.dp)
    ) {
        AppCard(Modifier.fillMaxWidth().clickable { onNavigate("profile_edit") }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RemoteAvatar(url = state.me.bestAvatar, name = state.me.displayName, size = 56.dp, verified = state.me.emailVerified)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(state.me.displayName, style = AppTextStyles.titleLarge, color = cs.onSurface)
                    Text("${state.account} · ${state.roleName}", style = AppTextStyles.bodyMedium, color = extra.muted)
                }
            }
            Spacer(Modifier.height(12.dp))
            InfoRow("授权到期", state.licenseExpire)
            InfoRow("手机号", if (state.phoneBound) state.phone else "未绑定")
            InfoRow("应用更新", if (state.updateAvailable) "有新版本" else "已是最新")
        }

        Spacer(Modifier.height(16.dp))
        PageSectionLabel("账号")
        AppCard(Modifier.fillMaxWidth()) {
            ProfileNavRow("编辑资料") { onNavigate("profile_edit") }
            ProfileNavRow("修改密码") { onNavigate("password") }
            ProfileNavRow("切换账号") { onNavigate("switch_account") }
            ProfileNavRow("邀请统计") { onNavigate("invite_stats") }
        }

        Spacer(Modifier.height(16.dp))
        PageSectionLabel("机器人")
        AppCard(Modifier.fillMaxWidth()) {
            ProfileNavRow("机器人账号", onBotAccounts)
            ProfileNavRow("AI 助手", onAiChat)
            ProfileNavRow("群成员管理") { onNavigate("members") }
        }

        if (state.isAdmin) {
            Spacer(Modifier.height(16.dp))
            PageSectionLabel("管理员工具")
            AppCard(Modifier.fillMaxWidth()) {
                ProfileNavRow("短信通道") { onNavigate("sms_channel") }
                ProfileNavRow("连接自检") { onNavigate("conn_check") }
                ProfileNavRow("用户视角") { onNavigate("view_as") }
                ProfileNavRow("卡密管理") { onNavigate("cards") }
                ProfileNavRow("优惠码管理") { onNavigate("coupons") }
            }
        }

        Spacer(Modifier.height(16.dp))
        PageSectionLabel("设置")
        AppCard(Modifier.fillMaxWidth()) {
            ProfileSwitchRow("深色模式", darkTheme, onDarkChange)
            // 开启指纹登录需先校验当前账号密码；已保存的凭证在此不做清除
            ProfileSwitchRow("指纹登录", state.hasSavedCredentials) { on -> if (on) askPassword = true }
            ProfileNavRow("检查更新") { onNavigate("update") }
            ProfileNavRow("意见反馈") { onNavigate("feedback") }
            ProfileNavRow("关于") { onNavigate("about") }
        }

        Spacer(Modifier.height(20.dp))
        Button(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = AppShapes.button,
            colors = ButtonDefaults.buttonColors(containerColor = extra.danger),
        ) { Text("退出登录") }
    }

    if (askPassword) {
        AlertDialog(
            onDismissRequest = { askPassword = false },
            title = { Text("启用指纹登录") },
            text = {
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("当前账号密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    vm.enableFingerprint(password) { _, msg -> vm.showToast(msg) }
                    askPassword = false
                    password = ""
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { askPassword = false }) { Text("取消") } },
        )
    }
}

@Composable
private fun ProfileNavRow(title: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), style = AppTextStyles.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
        Icon(Icons.Default.ChevronRight, null, Modifier.size(18.dp), tint = LocalExtraColors.current.muted)
    }
}

@Composable
private fun ProfileSwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = AppTextStyles.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
