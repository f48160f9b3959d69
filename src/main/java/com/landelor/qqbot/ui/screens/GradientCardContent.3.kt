package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.ui.components.RemoteAvatar
import com.landelor.qqbot.ui.theme.AppTextStyles

/**
 * Holds the State rather than its value, so each state.value read inside the composable tracks
 * that state and recomposes this content when it changes.
 */
private class GradientCardContent(
    private val state: State<AppUiState>
) {
    @Composable
    fun BoxScope.invoke() {
        Row(
            modifier = Modifier.padding(20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            RemoteAvatar(
                avatarUrl = state.value.me.bestAvatar,
                label = state.value.me.displayName,
                sizeDp = 56.dp,
                containerColor = Color.White,
                contentColor = Color.White.copy(alpha = 0.5f),
                borderWidthDp = 2.dp,
                verified = state.value.me.emailVerified,
            )
            Spacer(Modifier.width(16.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = state.value.me.displayName,
                    style = AppTextStyles.titleLarge,
                    color = Color.White
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "当前登录账号：${state.value.account}",
                    color = Color.White.copy(alpha = 0.82f),
                    style = AppTextStyles.bodyMedium
                )
                Spacer(Modifier.height(2.dp))
                // Uses the same emailVerified flag passed to the avatar, so the badge and this
                // label always agree.
                Text(
                    text = if (state.value.me.emailVerified) "邮箱已验证" else "邮箱未验证",
                    color = Color.White.copy(alpha = 0.72f),
                    style = AppTextStyles.labelRegular
                )
            }
        }
    }
}
