package com.landelor.qqbot.ui.components

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.landelor.qqbot.ui.theme.QQBotTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** 底部导航在一个组合好的页面里切换 Tab：选中项随点击移动，内容随之切换。 */
@RunWith(RobolectricTestRunner::class)
class AppBottomBarTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun clickingATabSelectsItAndSwitchesContent() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            QQBotTheme(darkTheme = false) {
                var tab by remember { mutableIntStateOf(0) }
                Scaffold(bottomBar = { AppBottomBar(tab) { tab = it } }) {
                    Text(listOf("首页内容", "群组内容", "功能内容", "我的内容")[tab])
                }
            }
        }
        val item = { label: String -> rule.onNode(isSelectable() and hasText(label)) }
        item("首页").assertIsSelected()
        item("我的").performClick()
        item("我的").assertIsSelected()
        item("首页").assertIsNotSelected()
        rule.onNodeWithText("我的内容").assertIsDisplayed()
    }
}
