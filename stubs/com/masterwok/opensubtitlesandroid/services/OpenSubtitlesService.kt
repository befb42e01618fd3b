// Stand-in for opensubtitles-android's OpenSubtitlesService, blocking like the original: search()
// reads the JSON array of {"SubFileName", "SubDownloadLink"} at the builder's address (null when the
// service can't be reached); downloadSubtitle() copies the file at the item's link into the Uri.
package com.masterwok.opensubtitlesandroid.services

import android.content.Context
import android.net.Uri
import com.masterwok.opensubtitlesandroid.models.OpenSubtitleItem
import org.json.JSONArray
import java.io.IOException
import java.io.InputStream
import java.net.URL

class OpenSubtitlesService {
    fun search(userAgent: String, url: String): Array<OpenSubtitleItem>? = try {
        val json = JSONArray(open(userAgent, url).use { String(it.readBytes(), Charsets.UTF_8) })
        Array(json.length()) {
            val o = json.getJSONObject(it)
            OpenSubtitleItem(o.optString("SubFileName"), o.optString("SubDownloadLink"))
        }
    } catch (e: IOException) {
        null
    }

    fun downloadSubtitle(context: Context, item: OpenSubtitleItem, destination: Uri) {
        open(USER_AGENT, item.subDownloadLink!!).use { input ->
            context.contentResolver.openOutputStream(destination)!!.use { input.copyTo(it) }
        }
    }

    private fun open(userAgent: String, url: String): InputStream =
        URL(url).openConnection().apply { setRequestProperty("User-Agent", userAgent) }.inputStream

    private companion object {
        const val USER_AGENT = "opensubtitles-android"
    }
}
