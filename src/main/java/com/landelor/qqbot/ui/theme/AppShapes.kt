package com.landelor.qqbot.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** 圆角规范：14 / 16 / 20 / 24 节奏的类型化圆角。 */
object AppShapes {
    /** 卡片 / 分组（20dp） */
    val card: RoundedCornerShape = RoundedCornerShape(20.dp)
    /** 内嵌小卡（16dp） */
    val cardSmall: RoundedCornerShape = RoundedCornerShape(16.dp)
    /** 主次按钮（14dp） */
    val button: RoundedCornerShape = RoundedCornerShape(14.dp)
    /** 输入框（14dp） */
    val field: RoundedCornerShape = RoundedCornerShape(14.dp)
    /** 药丸标签（50%） */
    val chip: RoundedCornerShape = RoundedCornerShape(50)
    /** 功能入口图标小圆角方（14dp） */
    val iconTile: RoundedCornerShape = RoundedCornerShape(14.dp)
    /** 底部导航顶部大圆角（24dp） */
    val bottomBar: RoundedCornerShape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
}
