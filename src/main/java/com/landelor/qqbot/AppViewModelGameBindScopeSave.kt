package com.landelor.qqbot

/** 游戏信息绑定渠道/服后强制刷新 me；刷新失败被忽略。 */
internal suspend fun AppViewModel.gameBindScopeSaveBody() = runCatching { refreshMe(true) }.let { Unit }
