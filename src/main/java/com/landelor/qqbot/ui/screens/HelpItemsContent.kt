/*
 * Renders a fixed vertical list of six help entries. Each entry is a HelpItem call given an icon,
 * a title string and a body string, and the entries are separated by 14 dp spacers. The
 * constructor captures allowRegister, and invoke emits the entries in source order. Only the
 * second entry changes with that flag.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The allowRegister flag is the only input. It chooses between two body strings for one entry and
 * never changes the icons, the titles or the number of entries.
 */
private class HelpItemsContent(private val allowRegister: Boolean) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        // Spacers sit only between entries and not after the last one. Six entries therefore give
        // five gaps of 14 dp, for 70 dp of spacing in total.
        HelpItem(
            Icons.Default.LockReset, "\u5fd8\u8bb0\u5bc6\u7801",
            "\u8bf7\u8054\u7cfb\u7ad9\u70b9\u7ba1\u7406\u5458\u5728\u540e\u53f0\u91cd\u7f6e\u767b\u5f55\u5bc6\u7801\uff0c\u91cd\u7f6e\u540e\u7528\u65b0\u5bc6\u7801\u767b\u5f55\u672c\u5e94\u7528\u3002"
        )
        Spacer(Modifier.height(14.dp))
        // Only the body text branches on allowRegister. The icon and the title stay the same in
        // both cases, so the list layout does not shift when the flag flips.
        HelpItem(
            Icons.Default.PersonAdd, "\u6ce8\u518c\u65b0\u8d26\u53f7",
            if (allowRegister) "\u5728\u767b\u5f55\u9875\u70b9\u300c\u6ce8\u518c\u8d26\u53f7\u300d\uff0c\u586b\u5199\u8d26\u53f7\u3001\u5bc6\u7801\u4e0e\u90ae\u7bb1\uff0c\u83b7\u53d6\u5e76\u8f93\u5165\u90ae\u7bb1\u9a8c\u8bc1\u7801\u540e\u5373\u53ef\u5b8c\u6210\u6ce8\u518c\u4e0e\u90ae\u7bb1\u9a8c\u8bc1\u3002"
            else "\u81ea\u52a9\u6ce8\u518c\u9700\u7531\u7ba1\u7406\u5458\u5f00\u653e\uff0c\u8bf7\u8054\u7cfb\u7ad9\u70b9\u7ba1\u7406\u5458\u5f00\u901a\u8d26\u53f7\u3002"
        )
        Spacer(Modifier.height(14.dp))
        HelpItem(
            Icons.Default.AccountCircle,
            "QQ \u5feb\u6377\u767b\u5f55",
            "\u767b\u5f55\u9875\u70b9\u300cQQ \u5feb\u6377\u767b\u5f55\u300d\u5b8c\u6210 QQ \u4e92\u8054\u6388\u6743\uff1b\u9996\u6b21\u4f7f\u7528\u53ef\u6ce8\u518c\u65b0\u8d26\u53f7\uff08\u9700\u90ae\u7bb1\u9a8c\u8bc1\uff09\u6216\u7ed1\u5b9a\u5df2\u6709\u8d26\u53f7\uff0c\u4e4b\u540e\u5373\u53ef\u4e00\u952e\u767b\u5f55\u3002"
        )
        Spacer(Modifier.height(14.dp))
        // The remaining entries use constant text. A new entry needs a 14 dp spacer before it to
        // keep the gaps even.
        HelpItem(
            Icons.Default.MarkEmailRead, "\u90ae\u7bb1\u9a8c\u8bc1",
            "\u767b\u5f55\u540e\u5728\u300c\u6211\u7684 \u2192 \u8d26\u53f7\u4e0e\u8bbe\u7f6e \u2192 \u90ae\u7bb1\u9a8c\u8bc1\u300d\u83b7\u53d6\u9a8c\u8bc1\u7801\u5e76\u5b8c\u6210\u6821\u9a8c\uff0c\u9a8c\u8bc1\u540e\u53ef\u7528\u4e8e\u627e\u56de\u5bc6\u7801\u3002"
        )
        Spacer(Modifier.height(14.dp))
        HelpItem(
            Icons.Default.VpnKey, "\u5361\u5bc6\u4e0e\u7eed\u8d39",
            "\u767b\u5f55\u540e\u8fdb\u5165\u300c\u6211\u7684 \u2192 \u6211\u7684\u6388\u6743\u300d\uff0c\u9009\u62e9\u7fa4\u5e76\u8f93\u5165\u5361\u5bc6\u5373\u53ef\u5728\u5e94\u7528\u5185\u5b8c\u6210\u7eed\u8d39\u3002"
        )
        Spacer(Modifier.height(14.dp))
        // No spacer follows this entry, so the gap below the list is set by whatever the caller
        // places after it.
        HelpItem(
            Icons.Default.Sync, "\u767b\u5f55\u6001\u5931\u6548",
            "\u82e5\u63d0\u793a\u767b\u5f55\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u8d26\u53f7\u5bc6\u7801\u767b\u5f55\uff1b\u5e94\u7528\u4e0d\u4f1a\u4fdd\u5b58\u5bc6\u7801\u3002"
        )
    }
}
