/*
 * Sets up a process-wide handler for uncaught exceptions. When a crash happens, it writes a
 * plain-text report into the app's private files folder. The report holds the app version, SDK
 * level, device, thread name and full stack trace. After writing, it keeps only the newest few
 * files and then passes the exception on to the handler that was set before, so the usual crash
 * handling still happens.
 */
package com.landelor.qqbot

import android.app.Application
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 进程级全局崩溃记录。
 *
 * 进程启动即拦截未捕获异常,
 * 把完整堆栈 (含 App 版本 / SDK / 机型) 原样落盘为纯文本。
 *
 * 纯本地、零网络: 不上报任何远端。
 * 崩溃文件上限保留 5 份最新 (防堆积)。
 */
class QQBotApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Runs in `onCreate`, so crashes in later app code are recorded.
        installCrashReporter()
    }

    private fun installCrashReporter() {
        // The previous handler is captured before it is replaced, so it can still be called
        // afterwards.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                // Any exception while writing the report is swallowed by the surrounding
                // `runCatching`, so the previous handler below still runs.
                val dir = File(filesDir, CRASH_DIR).apply { mkdirs() }
                // The name has one-second precision, so two crashes in the same second use the
                // same file name.
                val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
                // `versionName` can be null, and a failed lookup also gives null. Both cases are
                // written as "unknown".
                val version = runCatching {
                    @Suppress("DEPRECATION")
                    packageManager.getPackageInfo(packageName, 0).versionName
                }.getOrNull() ?: "unknown"
                val report = buildString {
                    appendLine("appVersion=$version")
                    appendLine("sdk=${Build.VERSION.SDK_INT}")
                    appendLine("device=${Build.MANUFACTURER} ${Build.MODEL}")
                    appendLine("thread=${thread.name}")
                    appendLine()
                    append(throwable.stackTraceToString())
                }
                File(dir, "crash-$stamp.txt").writeText(report)
                // 仅保留最新 MAX_CRASH_FILES 份, 防多次崩溃堆积。
                dir.listFiles()?.sortedByDescending { it.lastModified() }
                    ?.drop(MAX_CRASH_FILES)
                    ?.forEach { it.delete() }
            }
            // 交还给先前的处理器, 不吞异常。
            previous?.uncaughtException(thread, throwable)
        }
    }

    private companion object {
        /** app 私有目录下的崩溃子目录。 */
        const val CRASH_DIR = "crash"
        /**
         * Example: after the sixth report is written, the files are sorted newest first, the first
         * five are kept, and the oldest one is deleted.
         */
        const val MAX_CRASH_FILES = 5
    }
}
