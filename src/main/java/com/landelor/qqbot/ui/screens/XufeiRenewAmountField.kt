/*
 * Binds the caller's renew amount state to LineField with a number keyboard and stores each edit
 * as raw, unparsed text.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun XufeiRenewAmountField(renewAmount: MutableState<String>) {
    LineField(
        renewAmount.value,
        keyboardType = KeyboardType.Number,
        onValueChange = { renewAmount.value = it },
    )
}
