// Stand-in for Fetch 2's OkHttp downloader (com.tonyodev.fetch2:fetch2okhttp), which is not served:
// hands each download's GET on to OkHttp. It is the default downloader of this build (FetchDefaults).
package com.tonyodev.fetch2okhttp

import com.tonyodev.fetch2core.Downloader
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * With no client given, OkHttp's defaults apply, not the tuned client Fetch builds.
 */
class OkHttpDownloader(private val client: OkHttpClient = OkHttpClient()) : Downloader<OkHttpClient, Request> {

    override fun execute(url: String, headers: Map<String, String>): Downloader.Response {
        val builder = Request.Builder().url(url)
        for ((key, value) in headers) builder.addHeader(key, value)
        val response = client.newCall(builder.build()).execute()
        val body = response.body()!!
        return Downloader.Response(response.code(), body.contentLength(), body.byteStream(), response)
    }

    override fun close() {
        client.connectionPool().evictAll()
    }
}
