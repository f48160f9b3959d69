/*
 * Binds the caller's string state to LineField with a number keyboard; the keyboard is only a
 * hint, so the stored text is not checked.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun XufeiDayField(fDay: MutableState<String>) {
    LineField(
        fDay.value,
        keyboardType = KeyboardType.Number,
        onValueChange = { fDay.value = it },
    )
}
