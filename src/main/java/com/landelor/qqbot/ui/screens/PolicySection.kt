/*
 * One headed section of a policy document, with its paragraphs in order.
 */
package com.landelor.qqbot.ui.screens

internal data class PolicySection(
  val heading: String,
  val paragraphs: List<String>,
)
