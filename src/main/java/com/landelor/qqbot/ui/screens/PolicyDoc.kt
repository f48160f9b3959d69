/*
 * A policy document's id, title, summary and its sections in order.
 */
package com.landelor.qqbot.ui.screens

internal data class PolicyDoc(
  val id: String,
  val title: String,
  val summary: String,
  val sections: List<PolicySection>,
)
