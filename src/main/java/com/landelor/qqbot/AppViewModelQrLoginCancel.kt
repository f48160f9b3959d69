package com.landelor.qqbot

import com.landelor.qqbot.data.QrLoginClient

// 二维码扫码登录取消（best-effort，回执不关心）。
internal suspend fun AppViewModel.qrLoginCancelBody(ticket: String, qrToken: String) = QrLoginClient.cancel(ticket, qrToken)
