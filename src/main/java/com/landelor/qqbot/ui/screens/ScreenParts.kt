package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.GroupOff
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.ui.components.SelectableChip
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

/** 页面用到的 Material 图标集合（实心款）。 */
object UiIcons {
    val ChevronRight get() = Icons.Filled.ChevronRight
    val DeleteSweep get() = Icons.Filled.DeleteSweep
    val ExpandLess get() = Icons.Filled.ExpandLess
    val ExpandMore get() = Icons.Filled.ExpandMore
    val GroupOff get() = Icons.Filled.GroupOff
    val History get() = Icons.Filled.History
    val Payments get() = Icons.Filled.Payments
    val PlayArrow get() = Icons.Filled.PlayArrow
    val Receipt get() = Icons.Filled.Receipt
    val Refresh get() = Icons.Filled.Refresh
    val Search get() = Icons.Filled.Search
    val SmartToy get() = Icons.Filled.SmartToy
    val WorkspacePremium get() = Icons.Filled.WorkspacePremium

    object AutoMirrored {
        object Filled {
            val ArrowForward get() = Icons.AutoMirrored.Filled.ArrowForward
        }
    }
}

/** 单行输入框；onValue 是调用处对 onValueChange 的另一种写法。 */
@Composable
fun LineField(
    value: String,
    onValueChange: ((String) -> Unit)? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValue: ((String) -> Unit)? = null
) {
    OutlinedTextField(
        value = value,
        onValueChange = { (onValueChange ?: onValue)?.invoke(it) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = AppShapes.field,
        modifier = Modifier.fillMaxWidth()
    )
}

/** 带标签的单行输入框。 */
@Composable
fun AppTextField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        shape = AppShapes.field,
        modifier = modifier
    )
}

/**
 * 一组单选胶囊，options 为 (值, 显示文字)；选中时回调值。onSelect 是调用处对 onSelected 的
 * 另一种写法。
 */
@Composable
fun OptionChips(
    options: List<Pair<String, String>>,
    selected: String,
    onSelected: ((String) -> Unit)? = null,
    onSelect: ((String) -> Unit)? = null
) {
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        options.forEach { (v, label) ->
            SelectableChip(text = label, selected = v == selected, onClick = { (onSelected ?: onSelect)?.invoke(v) })
        }
    }
}

/** 设置页导航行：图标、标题、可选说明、右箭头。 */
@Composable
fun SettingsNavRow(leadingIcon: ImageVector, title: String, subtitle: String? = null, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(36.dp)
                .clip(AppShapes.iconTile)
                .background(cs.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(leadingIcon, null, tint = cs.primary, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = cs.onSurface, style = AppTextStyles.bodyMedium)
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = extra.muted, style = AppTextStyles.labelRegular)
        }
        Icon(Icons.Filled.ChevronRight, null, tint = extra.muted)
    }
}
