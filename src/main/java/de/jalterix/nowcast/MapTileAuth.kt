/*
 * Groups a tile session token with its mode, algorithm, signature input and epoch expiry.
 */
package de.jalterix.nowcast

data class MapTileAuth(
    val mode: String,
    val algorithm: String,
    val sessionToken: String,
    val expiresAtEpoch: Long,
    val signatureInput: String,
)
