// Stand-in for opensubtitles-android's OpenSubtitlesUrlBuilder. The web service can't be reached, so
// the base address is the system property "opensubtitles.url" (default http://127.0.0.1:8770), where
// LocalSubtitleServer answers; build() gives <base>/search/query-<url-encoded words>.
package com.masterwok.opensubtitlesandroid

import java.net.URLEncoder

class OpenSubtitlesUrlBuilder {
    private var query = ""

    fun query(query: String) = apply { this.query = URLEncoder.encode(query, "UTF-8") }

    fun build(): String = System.getProperty(BASE_PROPERTY, "http://127.0.0.1:$DEFAULT_PORT") + "/search/query-" + query

    companion object {
        const val BASE_PROPERTY = "opensubtitles.url"
        const val DEFAULT_PORT = 8770
    }
}
