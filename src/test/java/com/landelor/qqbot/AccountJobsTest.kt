/*
 * Drives the account screens through Compose UI actions and then checks the stub server's records.
 * It covers fingerprint, SMS and QQ sign-in, registration by mail or phone, password reset and
 * change, profile and phone binding, updates, invite statistics, account switching and feedback.
 * Small helpers turn visible labels into clicks and text replacement. Server data is read inside
 * synchronized(server) or synchronized(server.log) blocks, because the server runs beside the UI
 * thread. Codes the server sends are parsed from its last log line, so every lastCode call follows
 * an awaitLog that confirms the expected line exists.
 */
package com.landelor.qqbot

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.landelor.qqbot.data.QqPendingState
import com.landelor.qqbot.data.SessionStore
import com.landelor.qqbot.stub.objects
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** 登录注册（J03–J09）与我的账号（J44–J50、J54、J55）：从登录页经界面操作，对照替身后端。 */
class AccountJobsTest : JobTestBase() {
    /**
     * Clicks the first node with this text. The scroll is wrapped in runCatching because
     * performScrollTo throws for nodes with no scrollable ancestor, such as dialog or top-bar
     * buttons, and the click must still happen.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Finds the single editable node whose text equals the label and replaces its whole content,
     * so calling it twice on one field overwrites rather than appends. Unlike click, it fails if
     * the label matches zero or several fields, or if the field cannot be scrolled to.
     */
    private fun type(label: String, value: String) = rule.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(value)
    /**
     * The !! makes a missing account fail the test at once instead of returning null.
     */
    private fun acc(user: String) = synchronized(server) { server.account(user)!! }
    /** 替身最近“发出”的验证码。 */
    private fun lastCode(): String = Regex("验证码 (\\d{6})").find(synchronized(server.log) { server.log.last() })!!.groupValues[1]
    /**
     * Compares against the total log length, so callers pass the running number of messages they
     * expect in the test, such as 1 for the first code and 2 for the second.
     */
    private fun awaitLog(n: Int) = waitFor { server.log.size >= n }
    private fun me() { rule.onAllNodesWithText("我的").onFirst().performClick() }
    /**
     * Counts entries in the server's sessions object. Tests expect 1 after a sign-in and 0 after
     * logout or a password change.
     */
    private fun sessions() = synchronized(server) { server.obj("sessions").length() }

    /** 「我的」页「指纹登录」行的开关（与该行文字同一高度的那个）。 */
    private fun fingerprintSwitch() {
        // Gets the vertical centre of the row label, in root coordinates, after scrolling it into
        // view.
        val y = rule.onNodeWithText("指纹登录").performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
        // Picks the toggleable node whose centre is vertically nearest the label. For example,
        // with the label at y=400 and switches at 380 and 620, it picks the one at 380. minBy
        // throws if the screen has no toggleable node.
        val sw = rule.onAllNodes(isToggleable()).fetchSemanticsNodes().minBy { kotlin.math.abs(it.boundsInRoot.center.y - y) }
        // Matches by semantics id so that exactly the chosen switch is clicked, whatever text it
        // carries.
        rule.onNode(SemanticsMatcher("指纹登录开关") { it.id == sw.id }).performClick()
    }

    /**
     * Signs in normally and logs out, so the login page offers fingerprint sign-in. A successful
     * biometric result must then create exactly one server session.
     */
    @Test fun fingerprintLoginWithSavedCredentials() { // J03
        login(); me()
        click("退出登录")
        waitForText("账号登录")
        // Biometric capability is turned on in the shadow of the activity's BiometricManager, so
        // the login page sees a device that can authenticate.
        Shadow.extract<ShadowBiometricManager>(rule.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        agree()
        rule.onNodeWithContentDescription("指纹登录").performScrollTo().performClick()
        // The prompt appears only after the click is processed, so the test polls for it before
        // reporting success on the current session.
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitForText("我的")
        assertEquals(1, sessions())
    }

    /**
     * Ticks 记住登录 before signing in. A wrong password must then fail to enable fingerprint login,
     * and demo123 must succeed and leave saved credentials in SessionStore.
     */
    @Test fun enableFingerprintChecksPassword() { // J04
        waitForText("账号登录")
        rule.onNodeWithContentDescription("记住登录").performScrollTo().performClick()
        login(); me()
        fingerprintSwitch()
        rule.onNodeWithText("当前账号密码").performTextInput("wrong")
        click("确认")
        waitForText("密码校验失败", substring = true)
        rule.mainClock.advanceTimeBy(5_000) // 提示条（短时长，4 秒）关掉后才会显示下一条
        waitFor { rule.onAllNodesWithText("密码校验失败", substring = true).fetchSemanticsNodes().isEmpty() }
        // The switch is pressed again to reopen the password prompt for the second attempt.
        fingerprintSwitch()
        rule.onNodeWithText("当前账号密码").performTextInput("demo123")
        click("确认")
        waitForText("已启用：退出后在登录页点「指纹登录」即可")
        assertTrue(SessionStore(rule.activity).hasSavedCredentials())
    }

    /**
     * Registration with a mismatched confirmation must be refused. After correcting it, the mail
     * code taken from the log completes registration, and signing in proves the account works.
     */
    @Test fun registerWithEmailCodeThenLogin() { // J05
        waitForText("账号登录")
        click("立即注册")
        type("用户名", "newbie"); type("昵称", "新人")
        type("密码", "secret123"); type("确认密码", "secret12")
        type("邮箱", "newbie@example.com")
        click("注册")
        waitForText("两次输入的密码不一致")
        type("确认密码", "secret123")
        // awaitLog(1) makes sure the code's log line exists before lastCode parses it. Without it,
        // last() could throw on an empty log or read an older line.
        click("发送验证码"); awaitLog(1)
        type("验证码", lastCode())
        click("注册")
        waitForText("账号登录")
        // Only the password is typed, so the test relies on the account field already holding
        // newbie after registration.
        type("密码", "secret123")
        agree()
        click("登录")
        waitForText("我的")
        assertEquals("newbie@example.com", acc("newbie").optString("email"))
    }

    /**
     * A mismatched mail must be refused before any code is sent. The correct pair then sends one
     * code, and the new password must be stored in demo's pass field.
     */
    @Test fun forgotPasswordResetsByMailCode() { // J06
        waitForText("账号登录")
        click("忘记密码？")
        type("登录账号", "demo"); type("绑定邮箱", "other@example.com")
        click("发送验证码")
        waitForText("账号与绑定邮箱不匹配")
        type("绑定邮箱", "demo@example.com")
        click("发送验证码"); awaitLog(1)
        type("验证码", lastCode()); type("新密码", "brandnew1"); type("确认新密码", "brandnew1")
        click("重置密码")
        waitForText("密码重置成功，请使用新密码登录")
        assertEquals("brandnew1", acc("demo").optString("pass"))
    }

    @Test fun smsLoginWithCodeFromLog() { // J07
        // Gives demo a phone number and sets smsBao ttl to 5, which the validity text checked
        // below must reflect.
        synchronized(server) { server.account("demo")!!.put("phone", "13800138000"); server.obj("smsBao").put("ttl", 5) }
        waitForText("账号登录")
        agree()
        rule.onNodeWithContentDescription("短信验证码登录").performScrollTo().performClick()
        // A 7-digit number must trigger the 11-digit validation message.
        type("手机号", "1380013")
        click("下发验证码")
        waitForText("请输入 11 位手机号")
        type("手机号", "13800138000")
        // The click is made while the lock is held, so the app's send request cannot be served
        // until the 500 ms sleep ends.
        synchronized(server) { click("下发验证码"); Thread.sleep(500) }  // 替身忙 0.5 秒：通道耗时按替身实测
        awaitLog(1)
        waitForText("验证码 5 分钟内有效", substring = true)
        // Reads the full note text. For example, 短信已提交 · 通道 512ms yields 512 after the prefix and
        // suffix are stripped, and this must be at least 250 given the 500 ms hold.
        val note = rule.onNode(hasText("短信已提交 · 通道 ", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        assertTrue(note, note.removePrefix("短信已提交 · 通道 ").removeSuffix("ms").toInt() >= 250)
        type("短信验证码", lastCode())
        click("登录")
        waitForText("我的")
        assertEquals(1, sessions())
    }

    /**
     * Phone registration needs both an SMS code and a mail code. Pressing 注册 with nothing filled
     * must first report the phone error.
     */
    @Test fun smsRegisterNeedsPhoneAndMail() { // J08
        waitForText("账号登录")
        agree()
        rule.onNodeWithContentDescription("短信验证码登录").performScrollTo().performClick()
        click("没有账号？去手机号注册")
        click("注册")
        waitForText("请输入 11 位手机号")
        type("手机号", "13900139000")
        click("下发验证码"); awaitLog(1)
        type("短信验证码", lastCode())
        type("邮箱", "sms@example.com")
        // The SMS code was log entry 1, so the mail code is awaited as entry 2.
        click("发送验证码"); awaitLog(2)
        waitForText("验证码已发送到 sms@example.com")
        assertTrue(rule.onAllNodesWithText("短信宝返回码 -", substring = true).fetchSemanticsNodes().isEmpty()) // 邮件不写短信回执
        // The real mail code is saved now so it can be entered after the deliberately wrong one is
        // rejected.
        val mailCode = lastCode()
        type("邮箱验证码", "000000")
        type("账号", "smsuser"); type("密码", "password9")
        click("注册")
        waitForText("邮箱验证码错误或已过期")
        // 短信验证码未被用掉：改对邮箱验证码即可注册，无需重发短信
        type("邮箱验证码", mailCode)
        click("注册")
        waitForText("我的")
        assertEquals("13900139000", acc("smsuser").optString("phone"))
    }

    /**
     * Supplies an avatar through the image picker and crop screen. It then checks that an empty
     * nickname is refused and that a new nickname and avatar reach the server.
     */
    @Test fun profileNicknameSavedAndShown() { // J44
        login(); me()
        click("编辑资料")
        // Writes a 300×200 RGB PNG into the cache directory to act as the picked image.
        val png = File(rule.activity.cacheDir, "pick.png").apply { ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", this) }
        click("上传新头像")
        // Answers the picker activity the app started with RESULT_OK and a file Uri, as if the
        // user had chosen the PNG.
        shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png))) }
        // The waitForText inside also runs before the click, so 完成 is pressed only once the crop
        // screen is showing.
        click("完成".also { waitForText("裁剪头像") })
        waitForText("头像已选择，点击「保存资料」生效")
        type("昵称", "")
        click("保存资料")
        waitForText("昵称不能为空")
        type("昵称", "新昵称")
        click("保存资料")
        waitForText("我的")
        waitForText("新昵称")
        assertEquals("新昵称", acc("demo").optString("nick"))
        // A PNG was picked, yet the stored avatar must be a JPEG data URL.
        assertTrue(acc("demo").optString("avatar").startsWith("data:image/jpeg;base64,"))
    }

    /**
     * A 3-digit number is refused, then a valid number is bound with its SMS code and later
     * unbound.
     */
    @Test fun phoneBoundWithCodeThenUnbound() { // J45
        login(); me()
        click("编辑资料")
        type("手机号", "139")
        click("下发验证码")
        waitForText("请输入 11 位手机号")
        type("手机号", "13700137000")
        click("下发验证码"); awaitLog(1)
        type("短信验证码", lastCode())
        click("确认绑定")
        waitForText("已绑定")
        assertEquals("13700137000", acc("demo").optString("phone"))
        click("解绑手机号")
        click("确认解绑")
        // Checks has() rather than an empty value, so unbinding must remove the phone key from the
        // record.
        waitFor { !acc("demo").has("phone") }
        waitForText("未绑定")
    }

    @Test fun qqUnbindFromProfile() { // J46
        // Marks demo as already QQ-bound, so the profile offers unbinding. Success means the bound
        // label disappears and qqBound becomes false.
        synchronized(server) { server.account("demo")!!.put("qqBound", true).put("qqNickname", "小Q").put("qqOpenid", "openid-1") }
        login(); me()
        click("编辑资料")
        click("解除当前 QQ 账号绑定")
        click("确认解除")
        waitFor { rule.onAllNodesWithText("已绑定 QQ 账号（小Q）").fetchSemanticsNodes().isEmpty() }
        assertFalse(acc("demo").optBoolean("qqBound"))
    }

    /**
     * A mismatched confirmation is refused. A successful change must sign the user out and leave
     * no server sessions, after which only the new password is used to sign in.
     */
    @Test fun passwordChangedThenLoginWithNew() { // J47
        login(); me()
        click("修改密码")
        type("原密码", "demo123"); type("新密码", "fresh456"); type("确认新密码", "fresh457")
        click("确认修改")
        waitForText("两次输入的新密码不一致")
        type("确认新密码", "fresh456")
        click("确认修改")
        waitForText("账号登录")
        assertEquals(0, sessions())
        type("账号", "demo"); type("密码", "fresh456")
        agree()
        click("登录")
        waitForText("我的")
    }

    /**
     * The local version v1.0.0 and the server's site.version must both appear. With the update
     * data unchanged, 检测更新 must report no newer version.
     */
    @Test fun aboutShowsVersionAndOpensUpdate() { // J48
        login(); me()
        click("关于")
        waitForText("v1.0.0")
        waitForText(synchronized(server) { server.obj("site").getString("version") }) // 服务器版本：登录时已静默检查
        click("检测更新")
        waitForText("当前已是最新版本")
    }

    @Test fun updateDownloadedAndHandedToInstaller() { // J49
        // Raising update.versionName to 1.1.0 before login makes the check find a newer version
        // and show the 有新版本 hint.
        synchronized(server) { server.obj("update").put("versionName", "1.1.0") }
        login(); me()
        waitForText("有新版本")
        click("检查更新")
        waitForText("发现新版本 v1.1.0")
        click("下载安装包")
        waitForText("立即安装")
        // The downloaded file is named qqbot-1.0.0.apk, and its body must begin with that name and
        // the new version.
        assertTrue(File(rule.activity.cacheDir, "qqbot-1.0.0.apk").readText().startsWith("APK qqbot-1.0.0.apk v1.1.0"))
        click("立即安装")
        // The first install attempt has no permission, so the app must open the
        // unknown-app-sources settings screen. After the shadow package manager grants it and the
        // user rechecks, the second attempt must start a VIEW intent with the APK MIME type.
        waitForText("需要安装权限")
        click("去授权安装权限")
        val app = shadowOf(rule.activity.application)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app.nextStartedActivity.action)
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        click("我已授权，重新检查")
        click("立即安装")
        val install = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    /**
     * Every expected value comes from the server's seeded invite data.
     */
    @Test fun inviteStatsComputedFromServer() { // J50
        login(); me()
        click("邀请统计")
        waitForText("有效 1 / 累计 3")
        waitForText("DEMO01")
        waitForText("QQ 10001 · 演示交流群")
        waitForText("最近入群 2026-01-03 11:00:00")
    }

    /**
     * Switching account must remove all server sessions and clear SessionStore.lastUser, so no
     * account is prefilled afterwards.
     */
    @Test fun switchAccountClearsPrefill() { // J54
        login(); me()
        click("切换账号")
        click("退出当前账号并切换")
        click("确认退出并切换")
        waitForText("账号登录")
        assertEquals(0, sessions())
        assertEquals("", SessionStore(rule.activity).lastUser)
    }

    @Test fun feedbackSubmittedThenListed() { // J55
        login(); me()
        click("意见反馈")
        // The empty-content hint is expected before any text is typed.
        waitForText("请先填写意见内容后再提交")
        rule.onNodeWithText("详细描述你的问题或想法…").performTextInput("希望增加夜间模式")
        // 列表加载中（feedbackBusy）按钮不可点：等「提交意见」页签与按钮都可用
        waitFor { rule.onAllNodes(hasText("提交意见") and isEnabled()).fetchSemanticsNodes().size == 2 }
        // onLast picks the submit button rather than the tab that carries the same text.
        rule.onAllNodesWithText("提交意见").onLast().performScrollTo().performClick()
        waitForText("我的反馈(1)")
        click("我的反馈(1)")
        waitForText("希望增加夜间模式")
        // Exactly one feedback must exist on the server, attributed to demo.
        assertEquals("demo", synchronized(server) { server.arr("feedbacks").objects().single().optString("user") })
    }
}

/** QQ 登录（J09）：本机留有上次 QQ 授权（QQ 通行证 accessToken），继续后绑定已有账号。 */
class QqLoginJobTest : JobTestBase() {
    /**
     * Runs at construction, before the test method, so the login page finds an unfinished QQ grant
     * already stored in SessionStore.
     */
    init {
        SessionStore(ApplicationProvider.getApplicationContext()).qqPending = QqPendingState(accessToken = "qq-openid-42")
    }

    /**
     * Resumes the stored grant. The first 绑定并登录 with empty fields must ask for an account; after
     * demo's credentials are entered, the stored accessToken must become demo's qqOpenid.
     */
    @Test fun qqTicketBoundToExistingAccount() { // J09
        waitForText("账号登录")
        agree()
        rule.onNodeWithContentDescription("QQ 一键登录").performScrollTo().performClick()
        waitForText("上次 QQ 授权未完成")
        rule.onAllNodesWithText("继续上次授权").onFirst().performScrollTo().performClick()
        waitForText("QQ 授权成功：QQ 用户")
        rule.onAllNodesWithText("绑定并登录").onFirst().performScrollTo().performClick()
        waitForText("请填写账号")
        rule.onNodeWithText("账号").performTextInput("demo")
        rule.onNodeWithText("密码").performTextInput("demo123")
        rule.onAllNodesWithText("绑定并登录").onFirst().performScrollTo().performClick()
        waitForText("我的")
        assertEquals("qq-openid-42", synchronized(server) { server.account("demo")!!.optString("qqOpenid") })
    }
}
