/*
 * Binds the caller's string state to LineField with a decimal keyboard and writes each edit back
 * into it.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun XufeiCostField(fCost: MutableState<String>) {
    LineField(
        fCost.value,
        keyboardType = KeyboardType.Decimal,
        onValueChange = { fCost.value = it },
    )
}
