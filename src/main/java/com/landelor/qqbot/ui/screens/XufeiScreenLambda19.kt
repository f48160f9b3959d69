/*
 * Stores a XufeiRecord, a text, the view model and eight mutable states, and passes them to
 * XufeiRecordContent along with a Boolean and a String on each call.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.runtime.MutableState

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.BackendV6311

/**
 * The states are held by reference, so any write to them inside XufeiRecordContent is seen by
 * whoever created them.
 */
internal class XufeiScreenLambda19(
    private val record: BackendV6311.XufeiRecord,
    private val text: String,
    private val state0: MutableState<Boolean>,
    private val state1: MutableState<String>,
    private val state2: MutableState<Int>,
    private val model: AppViewModel,
    private val state3: MutableState<String>,
    private val state4: MutableState<String>,
    private val state5: MutableState<String>,
    private val state6: MutableState<String>,
    private val state7: MutableState<Boolean>,
) : Function2<Boolean, String, Unit> {
  override fun invoke(p1: Boolean, p2: String) {
        // model goes between state2 and state3, following the constructor order, and p1 and p2 go
        // last.
        XufeiRecordContent(
      record,
      text,
      state0,
      state1,
      state2,
      model,
      state3,
      state4,
      state5,
      state6,
      state7,
      p1,
      p2,
    )
      }
    }
