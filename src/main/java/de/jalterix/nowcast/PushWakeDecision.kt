/*
 * Verdict on an incoming push: whether accepted, and why.
 */
package de.jalterix.nowcast

data class PushWakeDecision(val accepted: Boolean, val reason: String)
