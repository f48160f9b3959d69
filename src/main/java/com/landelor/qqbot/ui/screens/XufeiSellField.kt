/*
 * Binds the caller's string state to LineField with a decimal keyboard and stores each edit as
 * unparsed text.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun XufeiSellField(fSell: MutableState<String>) {
    LineField(
        fSell.value,
        keyboardType = KeyboardType.Decimal,
        onValueChange = { fSell.value = it },
    )
}
