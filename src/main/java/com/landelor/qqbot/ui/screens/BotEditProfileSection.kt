/*
 * Builds the profile part of a bot edit form as children added to the caller's column: an avatar
 * link with a fixed hint below it, two share-link fields and a note. Each field reads one of the
 * four MutableState holders and writes every edit straight back unchanged, so the caller that owns
 * them receives the raw text. The ExtraColors value is used only to colour the hint.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.R
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

// 资料编辑区块：头像链接、加好友/加群链接、备注。
internal class BotEditProfileSection(
  private val avatarDelegate: MutableState<String>,
  private val extra: ExtraColors,
  private val addFriendUrlDelegate: MutableState<String>,
  private val inviteGroupUrlDelegate: MutableState<String>,
  private val noteDelegate: MutableState<String>,
) {
  @Composable
  operator fun invoke(
    appCard: ColumnScope,
  ) {
    PageSectionLabel("头像与分享链接")

    // The avatar link is stored as typed, with no trimming or URL check. It may be left blank,
    // which the hint below explains.
    OutlinedTextField(
      value = avatarDelegate.value,
      onValueChange = { raw -> avatarDelegate.value = raw },
      label = { Text(stringResource(R.string.accounts_connect_logo)) },
      singleLine = true,
      modifier = Modifier.fillMaxWidth(),
      shape = AppShapes.field,
    )

    // This 8dp gap is smaller than the 12dp gaps between fields, so the hint reads as part of the
    // avatar field.
    Spacer(modifier = Modifier.height(8.dp))

    // This is fixed text in the muted colour. It stays the same whatever the avatar field holds.
    Text(
      text = "留空时机器人头像按 QQ 号自动获取，官方机器人从开放平台同步真实头像。",
      color = extra.muted,
      style = AppTextStyles.labelRegular,
    )

    Spacer(modifier = Modifier.height(12.dp))

    // The add-friend and invite-group links are handled like the avatar link. Each is stored
    // verbatim in its own state, and these fields do not check that they are URLs.
    OutlinedTextField(
      value = addFriendUrlDelegate.value,
      onValueChange = { raw -> addFriendUrlDelegate.value = raw },
      label = { Text(stringResource(R.string.accounts_field_add_friend_url)) },
      singleLine = true,
      modifier = Modifier.fillMaxWidth(),
      shape = AppShapes.field,
    )

    Spacer(modifier = Modifier.height(12.dp))

    OutlinedTextField(
      value = inviteGroupUrlDelegate.value,
      onValueChange = { raw -> inviteGroupUrlDelegate.value = raw },
      label = { Text(stringResource(R.string.accounts_field_invite_group_url)) },
      singleLine = true,
      modifier = Modifier.fillMaxWidth(),
      shape = AppShapes.field,
    )

    Spacer(modifier = Modifier.height(12.dp))

    // Unlike the other fields, the note leaves singleLine at its default, so Enter adds line
    // breaks and the field grows with its content. minLines = 2 keeps it two lines tall even when
    // it is empty.
    OutlinedTextField(
      value = noteDelegate.value,
      onValueChange = { raw -> noteDelegate.value = raw },
      label = { Text(stringResource(R.string.accounts_field_remark)) },
      modifier = Modifier.fillMaxWidth(),
      shape = AppShapes.field,
      minLines = 2,
    )
  }
}
