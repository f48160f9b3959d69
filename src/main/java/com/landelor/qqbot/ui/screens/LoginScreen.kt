/*
 * Renders the login screen: a gradient backdrop with faint circles, and a column centred on the
 * visible height that holds a card of login controls and an agreement row beneath it. Values from
 * the view model's state seed local holders for account, password, password visibility,
 * remember-me and the biometric prompt. These holders, the callbacks and the biometric status are
 * all handed to LoginScreenColumnContent, whose result is applied to the card's scope. The
 * agreement tick lives only here and reaches the card through requireAgreement, which returns the
 * tick and shows a toast when it is false.
 */
package com.landelor.qqbot.ui.screens

import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.BiometricAuth
import com.landelor.qqbot.ui.components.DarkHeroStatusBarEffect
import com.landelor.qqbot.ui.components.heroBrush
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

@Composable
fun LoginScreen(
    vm: AppViewModel,
    onLogin: () -> Unit,
    onHelp: () -> Unit,
    onRegister: () -> Unit,
    onQqLogin: () -> Unit,
    onSmsLogin: () -> Unit = {},
    onForgotPassword: () -> Unit = {},
    onOpenPolicy: (String) -> Unit = {},
) {
    // The State object itself is kept so it can be passed on as uiState, while the delegated state
    // below is used for reading fields here.
    val uiState = vm.state.collectAsState()
    val state by uiState

    // 账号与「记住我」随保存的状态变化重新初始化；密码每次进入都为空。
    val account = remember(state.lastUser) {
        mutableStateOf(state.lastUser)
    }
    // Plain remember, not rememberSaveable, so the typed password is lost when the screen leaves
    // composition or the activity is recreated.
    val password = remember {
        mutableStateOf("")
    }
    val passwordVisible = remember { mutableStateOf(false) }
    // Keyed the same way as account, so a change to the saved remember flag overwrites a local
    // toggle.
    val rememberMe = remember(state.remember) { mutableStateOf(state.remember) }
    // Saved across recreation, but it starts false on each fresh entry, so the user must tick it
    // again before every login path proceeds.
    var agreed by rememberSaveable { mutableStateOf(false) }
    // Every login path asks for the tick first; without it, a notice asks for it instead.
    val requireAgreement = { agreed.also { if (!it) vm.showToast("请先阅读并同意《用户协议》与《隐私政策》") } }
    val extra = LocalExtraColors.current

    // Falls back to a fixed dark colour when the theme supplies no hero colours, so the status bar
    // styling always has a value.
    DarkHeroStatusBarEffect(extra.heroColors.firstOrNull() ?: Color(0xFF0B1B3A))

    val ctx = LocalContext.current
    // Read on every recomposition rather than remembered, so usable reflects the device state at
    // the time of each recomposition.
    val bioStatus = BiometricAuth.status(ctx)
    val bioSupported = bioStatus.usable
    val canQuickLogin = state.hasSavedCredentials
    val bioMessage = remember { mutableStateOf<String?>(null) }
    // Holds the prompt currently shown so it can be cancelled from outside the code that created
    // it.
    val bioPrompt = remember { mutableStateOf<BiometricPrompt?>(null) }
    // Keyed on Unit, so this runs once, and onDispose cancels any prompt still open when the
    // screen leaves composition.
    DisposableEffect(Unit) { onDispose { bioPrompt.value?.cancelAuthentication() } }

    // 渐变背景 + 半透明装饰圆。
    Box(modifier = Modifier
        .fillMaxSize()
        .background(heroBrush(extra.heroColors))) {
        // The three circles are offset partly past the edges, with alpha falling from 0.06 to
        // 0.04, and only decorate the backdrop behind the content.
        Box(
            modifier = Modifier
                .offset(x = (-60).dp, y = (-40).dp)
                .size(180.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.06f))
        )
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 70.dp, y = 130.dp)
                .size(140.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.05f))
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .offset(x = (-50).dp, y = 60.dp)
                .size(200.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.04f))
        )
        // The constraints are measured after the keyboard and navigation-bar insets, so maxHeight
        // is the height actually visible above them.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .navigationBarsPadding(),
        ) {
            val viewportHeight = maxHeight
            val scrollState = rememberScrollState()
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState),
            ) {
                // A minimum height equal to the viewport, combined with Center arrangement,
                // centres short content and lets tall content scroll. With a 700dp viewport and
                // 500dp of content, there are 100dp gaps above and below. With 900dp of content,
                // the column is 900dp tall and scrolls.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = viewportHeight)
                        .padding(horizontal = 24.dp, vertical = 20.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(modifier = Modifier.height(8.dp))

                    // 卡片区
                    AppCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(20.dp)) {
                        // The holders are passed as objects, not values, so the card content can
                        // both read and write them. The trailing (this) invokes the returned
                        // function with the card's scope as receiver.
                        LoginScreenColumnContent(extra, account, vm, rememberMe, onLogin, onHelp, password, passwordVisible, onForgotPassword, uiState, bioMessage, bioSupported, bioStatus, canQuickLogin, ctx, onQqLogin, onSmsLogin, bioPrompt, onRegister, requireAgreement)(this)
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    // Toggling flips the saved tick, and policy taps are forwarded unchanged to
                    // the caller.
                    AgreementRow(
                        agreed = agreed,
                        onToggle = { agreed = !agreed },
                        onOpenPolicy = onOpenPolicy,
                    )
                }
            }
        }
    }
}

/**
 * 协议同意行：勾选框（选中时高亮变白）+ 协议文案（《用户协议》
 * 《隐私政策》以白色加粗显示、点击跳转对应页面）。
 */
@Composable
private fun AgreementRow(agreed: Boolean, onToggle: () -> Unit, onOpenPolicy: (String) -> Unit) {
    // Each tag is used as both the annotation's tag and its value, and the click handler looks
    // annotations up by tag.
    val agreementTag = "agreement"
    val privacyTag = "privacy"
    val text = buildAnnotatedString {
        append("我已阅读并同意")
        // Push and pop bracket the styled span, so the annotation covers exactly the characters of
        // that title and nothing else.
        pushStringAnnotation(agreementTag, agreementTag)
        withStyle(SpanStyle(color = Color.White, fontWeight = FontWeight.SemiBold)) {
            append("《用户协议》")
        }
        pop()
        pushStringAnnotation(privacyTag, privacyTag)
        withStyle(SpanStyle(color = Color.White, fontWeight = FontWeight.SemiBold)) {
            append("《隐私政策》")
        }
        pop()
    }
    // Tapping anywhere on the row toggles the tick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.10f))
            .border(1.dp, Color.White.copy(alpha = 0.18f), RoundedCornerShape(14.dp))
            .clickable(onClick = onToggle)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 自绘勾选：选中时白底主色对勾，未选中为透明底白描边。
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(CircleShape)
                .background(if (agreed) Color.White else Color.Transparent, CircleShape)
                .border(1.5.dp, if (agreed) Color.White else Color.White.copy(alpha = 0.75f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The check mark is drawn only when the box is ticked; unticked, the box shows just
            // its outline.
            if (agreed) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        ClickableText(
            text = text,
            modifier = Modifier.weight(1f),
            style = AppTextStyles.labelRegular.copy(color = Color.White.copy(alpha = 0.82f)),
            onClick = { offset ->
                text.getStringAnnotations(agreementTag, offset, offset).firstOrNull()?.let { onOpenPolicy("agreement") }
                text.getStringAnnotations(privacyTag, offset, offset).firstOrNull()?.let { onOpenPolicy("privacy") }
            },
        )
    }
}

/** 快捷登录图标：圆形按钮 + 下方文字标签。 */
@Composable
fun QuickLoginIcon(
    label: String,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // A fixed 64dp width keeps several icons evenly spaced in a row, whatever their label lengths.
    Column(
        modifier = Modifier.width(64.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The enabled flag sets the fill alpha (0.10 or 0.04), the border alpha (0.42 or 0.18) and
        // whether taps register at all. The description becomes the accessible name of the
        // tappable circle.
        Box(
            modifier = Modifier
                .size(54.dp)
                .clip(CircleShape)
                .background(cs.primary.copy(alpha = if (enabled) 0.10f else 0.04f))
                .border(1.dp, cs.primary.copy(alpha = if (enabled) 0.42f else 0.18f), CircleShape)
                .clickable(enabled = enabled, onClick = onClick)
                .semantics { contentDescription = description },
            contentAlignment = Alignment.Center,
        ) {
            icon()
        }
        Spacer(Modifier.height(6.dp))
        // When disabled, the label is dimmed to 55% of the muted colour to match the faded circle.
        Text(
            text = label,
            color = if (enabled) extra.muted else extra.muted.copy(alpha = 0.55f),
            style = AppTextStyles.labelRegular,
        )
    }
}
