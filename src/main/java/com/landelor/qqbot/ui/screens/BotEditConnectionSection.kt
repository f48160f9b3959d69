/*
 * Builds the connection part of a bot edit form as children added to the caller's column: a QQ
 * number field, a protocol chip picker and an endpoint field. Each control reads one of the three
 * MutableState holders and writes edits straight back, so the caller that owns them sees the new
 * values and recomposes.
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

// 协议端接入区块：QQ 号、协议端选择、连接地址。
internal class BotEditConnectionSection(
  private val qqDelegate: MutableState<String>,
  private val protocolDelegate: MutableState<String>,
  private val endpointDelegate: MutableState<String>,
) {
  @Composable
  operator fun invoke(
    appCard: ColumnScope,
  ) {
    PageSectionLabel("协议端接入")

    OutlinedTextField(
      value = qqDelegate.value,
      // QQ 号只保留数字
      onValueChange = { raw -> qqDelegate.value = raw.filter { it.isDigit() } },
      label = { Text(stringResource(R.string.accounts_field_qq)) },
      singleLine = true,
      modifier = Modifier.fillMaxWidth(),
      shape = AppShapes.field,
    )

    Spacer(modifier = Modifier.height(12.dp))

    PageSectionLabel("协议端")

    // Only the Lagrange pair has two different halves. Whichever half OptionChips passes to the
    // callback is the string saved in protocolDelegate.
    val protocolOptions =
      listOf("NapCatQQ" to "NapCatQQ", "Lagrange.Core" to "Lagrange", "LLOneBot" to "LLOneBot", "go-cqhttp" to "go-cqhttp")

    OptionChips(
      protocolOptions,
      protocolDelegate.value,
      { id -> protocolDelegate.value = id },
    )

    Spacer(modifier = Modifier.height(12.dp))

    // The endpoint is stored exactly as typed. It is not trimmed or checked here.
    OutlinedTextField(
      value = endpointDelegate.value,
      onValueChange = { raw -> endpointDelegate.value = raw },
      label = { Text(stringResource(R.string.accounts_field_endpoint)) },
      singleLine = true,
      modifier = Modifier.fillMaxWidth(),
      shape = AppShapes.field,
    )
  }
}
