/*
 * Mirrors the caller's string state in LineField with its default keyboard, so typing overwrites
 * the state.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun XufeiPaidField(fPaid: MutableState<String>) {
    LineField(
        fPaid.value,
        onValueChange = { fPaid.value = it },
    )
}
