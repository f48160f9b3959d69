/*
 * The input kinds that an AiAdFieldDef picks through its input property.
 */
package com.landelor.qqbot.ui.screens

internal enum class AiAdInput { TEXT, MULTILINE, NUMBER, SELECT, SWITCH }
