/*
 * Binds the caller's string state to LineField with LineField's default keyboard and stores every
 * edit.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun XufeiFirstField(fFirst: MutableState<String>) {
    LineField(
        fFirst.value,
        onValueChange = { fFirst.value = it },
    )
}
