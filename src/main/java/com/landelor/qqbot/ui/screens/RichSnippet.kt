package com.landelor.qqbot.ui.screens

/** 富文本片段（插入到输入框的预设内容） */
data class RichSnippet(val label: String, val insert: String)
