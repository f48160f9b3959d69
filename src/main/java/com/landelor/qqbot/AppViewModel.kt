package com.landelor.qqbot

// 本机登录凭证加密写入失败时的统一提示。
private const val CREDENTIAL_SAVE_FAILED = "本机加密存储不可用（Android Keystore 初始化失败），无法保存账号密码；请重启设备后重试"
