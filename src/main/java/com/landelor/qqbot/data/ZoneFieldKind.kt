/*
 * Input kinds a ZoneField can take; SELECT uses the field's options.
 */
package com.landelor.qqbot.data

enum class ZoneFieldKind { TEXT, NUMBER, BOOL, SELECT, SECRET }
