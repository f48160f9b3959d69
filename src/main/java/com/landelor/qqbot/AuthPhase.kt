package com.landelor.qqbot

/** 认证阶段：检查中、已登出、已登录。 */
enum class AuthPhase { CHECKING, LOGGED_OUT, LOGGED_IN }
