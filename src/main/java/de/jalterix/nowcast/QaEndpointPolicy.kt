/*
 * Confines network requests to one fixed HTTPS QA origin and API base path. validateConfiguredBase
 * checks a configured base string, and resolve joins the base with a relative request path. Both
 * then pass the resulting URI through validate, which checks the scheme, the host, the absence of
 * credentials and fragment, the port, and that the path lies inside the base path. Any failed
 * check throws IllegalArgumentException through require.
 */
package de.jalterix.nowcast

import java.net.URI

internal object QaEndpointPolicy {
    const val ORIGIN = "https://staging-api.nowcast-service.example"
    const val API_BASE_PATH = "/api/v2"
    const val BASE_URL = ORIGIN + API_BASE_PATH

    fun validateConfiguredBase(raw: String?): String {
        val value = raw?.trim()?.trimEnd('/').orEmpty()
        require(value == BASE_URL) { "N8 blockiert eine abweichende TWWR-QA-Serveradresse." }
        val uri = URI.create(value)
        validate(uri, allowBasePath = true)
        return value
    }

    fun resolve(baseUrl: String, path: String): URI {
        require(baseUrl == BASE_URL) { "N8 blockiert eine abweichende API-Basis." }
        require(path.startsWith('/') && !path.startsWith("//")) {
            "N8 blockiert einen ungueltigen relativen API-Pfad."
        }
        // normalize removes dot segments before validation, so a path of "/../x" becomes "/api/x"
        // and fails the base-path check.
        val uri = URI.create(baseUrl + path).normalize()
        validate(uri, allowBasePath = false)
        return uri
    }

    private fun validate(uri: URI, allowBasePath: Boolean) {
        require(uri.scheme.equals("https", ignoreCase = true)) { "N8 erlaubt nur HTTPS." }
        require(uri.host.equals("staging-api.nowcast-service.example", ignoreCase = true)) {
            "N8 blockiert ein fremdes Netzwerkziel."
        }
        require(uri.userInfo == null && uri.fragment == null) {
            "N8 blockiert URI-Zugangsdaten oder Fragmente."
        }
        // A port of -1 means the URI names no port, so the HTTPS default applies.
        require(uri.port == -1 || uri.port == 443) { "N8 blockiert einen abweichenden Port." }
        val path = uri.path
        // The path must lie inside the API base; the bare base path itself only when allowed.
        val allowed = (path == API_BASE_PATH || path.startsWith("$API_BASE_PATH/")) &&
            (allowBasePath || path != API_BASE_PATH)
        require(allowed) { "N8 blockiert einen Pfad ausserhalb der QA-API." }
    }
}
