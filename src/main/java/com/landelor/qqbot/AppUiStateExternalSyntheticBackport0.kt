/*
 * Declares an empty public class with no members or behavior.
 */
package com.landelor.qqbot

public class AppUiStateExternalSyntheticBackport0 {
}
