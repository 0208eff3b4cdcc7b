/*
 * Accepts only schema "2.6.0", after trimming whitespace, and rejects null; firstSupported returns
 * the first matching schema in server order.
 */
package de.jalterix.nowcast

internal object SchemaCompatibility {
    const val CURRENT = "2.6.0"
    val supported = setOf(CURRENT)

    fun isSupported(schema: String?): Boolean = schema?.trim() in supported

    fun firstSupported(serverSchemas: Iterable<String>): String? =
        serverSchemas.map(String::trim).firstOrNull(::isSupported)
}
