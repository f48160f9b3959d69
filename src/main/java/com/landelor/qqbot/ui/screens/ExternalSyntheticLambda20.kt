/*
 * Stores eight captured values and exposes them as a two-argument function, so code that only
 * knows Function2 can call authScreensLambda20 by passing a Composer and an integer.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2

// D8 合成：调用点 lambda 的 Function2 桥接类
class ExternalSyntheticLambda20(
    private val f1: Boolean,
    private val f2: (() -> Unit)?,
    private val f3: Boolean,
    private val f4: String,
    private val f5: Boolean,
    private val f6: (() -> Unit)?,
    private val f7: ((String) -> Unit)?,
    private val f8: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Stored values go first in field order; the cast throws ClassCastException unless p1 is a
     * Composer and p2 a non-null Int.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        authScreensLambda20(
            f1, f2, f3, f4, f5, f6, f7, f8,
            p1 as Composer, p2 as Int
        )
}
