package com.landelor.qqbot

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isSelectable
import org.junit.Test

/**
 * The README's start command (`mvn -B test -Dtest=AppStartTest`): the app starts in Robolectric
 * against the stand-in, the agreement is ticked, the demo account signs in, and what the screen
 * shows is printed: the main tabs with 首页 selected, and the home page greets the demo account by
 * its name from seed.json.
 */
class AppStartTest : JobTestBase() {
    @Test
    fun startSignInAndShowTheScreen() {
        login()
        waitForText("你好，演示用户", substring = true)
        val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = true)
            .flatMap { root ->
                generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
            }
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        println("==== the screen after signing in as demo ====")
        texts.forEach { println(it) }
        listOf("首页", "群组", "功能", "我的").forEach { rule.onNode(isSelectable() and hasText(it)).assertExists() }
        rule.onNode(isSelectable() and hasText("首页")).assertIsSelected()
    }
}
