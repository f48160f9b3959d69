package com.landelor.qqbot

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The README's start command (`mvn -B test -Dtest=AppStartTest`): the app starts in Robolectric
 * against the stand-in, the demo account signs in, and what the screen shows is printed.
 */
class AppStartTest : JobTestBase() {
    @Test
    fun startSignInAndShowTheScreen() {
        login()
        rule.waitForIdle()
        val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = true)
            .flatMap { root ->
                generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
            }
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        println("==== the screen after signing in as demo ====")
        texts.forEach { println(it) }
        assertTrue(texts.isNotEmpty())
    }
}
