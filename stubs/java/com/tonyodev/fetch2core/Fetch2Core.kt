// Stand-in for Fetch 2's core module (com.tonyodev.fetch2:fetch2core), which is not served: the
// callback, logger, downloader and observer types that Fetch (stubs/java/com/tonyodev/fetch2) and
// the app use.
package com.tonyodev.fetch2core

import android.util.Log
import java.io.Closeable
import java.io.InputStream

/** A callback with one result; Fetch calls it on the main thread. */
fun interface Func<R> {
    fun call(result: R)
}

interface Logger {
    var enabled: Boolean

    fun d(message: String)

    fun e(message: String, throwable: Throwable?)
}

/** Logs to logcat under tag, only while enabled. */
class FetchLogger(var tag: String) : Logger {

    override var enabled: Boolean = false

    override fun d(message: String) {
        if (enabled) Log.d(tag, message)
    }

    override fun e(message: String, throwable: Throwable?) {
        if (enabled) Log.e(tag, message, throwable)
    }
}

/**
 * Hands a download's HTTP GET on to a client: T is the client, R the client's request type.
 */
interface Downloader<T, R> : Closeable {

    /** Starts a GET of url with the given headers; the caller closes the response. */
    fun execute(url: String, headers: Map<String, String>): Response

    /**
     * Closing this response closes the closeable it was built from. Fetch's Response is not
     * Closeable: Fetch ends a response through its downloader's disconnect instead.
     */
    class Response(
        val code: Int,
        val contentLength: Long,
        val byteStream: InputStream,
        private val closeable: Closeable
    ) : Closeable {
        val isSuccessful: Boolean get() = code in 200..299

        override fun close() = closeable.close()
    }
}

/**
 * Serves downloads from another device running a Fetch file server; this app downloads over
 * HTTP only, so the configuration carries it and nothing calls it.
 */
interface FileServerDownloader

/** Told of a change in what it observes. */
interface FetchObserver<T> {
    fun onChanged(data: T)
}

/** One part of a download fetched in parallel parts; this stand-in downloads in one part. */
interface DownloadBlock

/** Key/value pairs kept with a download. */
class Extras(val map: Map<String, String>) {
    companion object {
        @JvmStatic
        val emptyExtras = Extras(emptyMap())
    }
}
