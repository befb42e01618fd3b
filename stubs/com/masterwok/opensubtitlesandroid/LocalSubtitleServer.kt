// Stands in for the OpenSubtitles web service, which can't be reached: an HTTP server on loopback
// answering OpenSubtitlesService from the subtitle files of one folder.
//   GET /search/query-<words>: JSON array of {"SubFileName", "SubDownloadLink"}, one per file whose
//     name (without extension) shares a word with the query, most shared words first;
//   GET /download/<file name>: that file.
// start(folder, port) returns the port (0 takes a free one); unless it is the default 8770, set the
// system property OpenSubtitlesUrlBuilder.BASE_PROPERTY to http://127.0.0.1:<port>. Its thread is a
// daemon, so it ends with the JVM.
package com.masterwok.opensubtitlesandroid

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder

object LocalSubtitleServer {
    @JvmStatic
    @JvmOverloads
    fun start(folder: File, port: Int = OpenSubtitlesUrlBuilder.DEFAULT_PORT): Int {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val base = "http://127.0.0.1:${server.address.port}/download/"
        server.createContext("/search/query-") { ex ->
            val query = words(decode(ex, "/search/query-"))
            val found = files(folder).map { it to words(it.nameWithoutExtension).count(query::contains) }
                .filter { it.second > 0 }.sortedByDescending { it.second }
                .joinToString(",", "[", "]") { (f, _) ->
                    "{\"SubFileName\":${quote(f.name)},\"SubDownloadLink\":${quote(base + URLEncoder.encode(f.name, "UTF-8"))}}"
                }
            reply(ex, 200, found.toByteArray())
        }
        server.createContext("/download/") { ex ->
            val name = decode(ex, "/download/")
            val file = files(folder).firstOrNull { it.name == name }
            if (file == null) reply(ex, 404, ByteArray(0)) else reply(ex, 200, file.readBytes())
        }
        Thread { server.start() }.apply { isDaemon = true; start(); join() }
        return server.address.port
    }

    private fun files(folder: File) = folder.listFiles()?.filter { it.isFile }.orEmpty()

    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()

    private fun decode(ex: HttpExchange, prefix: String) =
        URLDecoder.decode(ex.requestURI.rawPath.removePrefix(prefix), "UTF-8")

    private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
