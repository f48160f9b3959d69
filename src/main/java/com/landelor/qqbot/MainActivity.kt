/*
 * Hosts the whole Compose tree. The AppViewModel comes from the viewModels() delegate, so the same
 * instance survives configuration changes, and it is handed to QQBotApp once the Activity is
 * created.
 */
package com.landelor.qqbot

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import com.landelor.qqbot.ui.QQBotApp

/** 唯一的 Activity：FragmentActivity（指纹登录的 BiometricPrompt 需要），内容全部由 Compose 绘制。 */
class MainActivity : FragmentActivity() {
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { QQBotApp(vm) }
    }
}
