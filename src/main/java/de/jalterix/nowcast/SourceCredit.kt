/*
 * Credits a data source; only the name is required, and every other field defaults to null.
 */
package de.jalterix.nowcast

data class SourceCredit(val name: String, val url: String? = null, val usageState: String? = null, val providerName: String? = null, val productName: String? = null, val attributionText: String? = null)
