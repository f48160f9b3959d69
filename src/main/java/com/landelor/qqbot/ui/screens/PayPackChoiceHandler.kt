/*
 * Adapts applyPackChoice to a (Boolean, String?) callback by holding the pack state handles and
 * forwarding them with each call's arguments.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.runtime.MutableState

private class PayPackChoiceHandler(
    private val packId: MutableState<String>,
    private val method: MutableState<String>,
    private val channel: MutableState<String>,
    private val onResult: MutableState<PayResult?>,
    private val custom: MutableState<Boolean>,
    private val customValue: MutableState<String>,
    private val customMax: MutableState<String>,
) : Function2<Boolean, String?, Unit> {
    /**
     * The custom parameter shadows the custom field, so this.custom passes the state handle while
     * bare custom passes the new flag.
     */
    override fun invoke(custom: Boolean, value: String?) {
        applyPackChoice(
            packId, method, channel, onResult, this.custom, customValue, this.customMax, custom, value
        )
    }
}
