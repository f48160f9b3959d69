package com.landelor.qqbot.data

/** 表单字段种类：text/multiline/number/bool/select/group/richtext。 */
enum class FieldKind { TEXT, MULTILINE, NUMBER, BOOL, SELECT, GROUP, RICHTEXT }
