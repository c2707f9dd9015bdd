// Stand-in for Fetch 2's Fetch (com.tonyodev.fetch2:fetch2), which is not served: downloads each
// request over HTTP (the configuration's httpDownloader, OkHttp by default) to its file on a
// background executor, and tells the listeners on the main thread. Downloads are kept in memory per
// namespace, shared by every instance of that namespace for the life of the process.
package com.tonyodev.fetch2

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.tonyodev.fetch2.database.DownloadInfo
import com.tonyodev.fetch2.util.toDownloadInfo
import com.tonyodev.fetch2core.Func
import java.io.File
import java.io.FileOutputStream
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Fetch 2's pause, resume, cancel and retry calls are absent, so a failed download can only be
 * enqueued again.
 */
interface Fetch {

    val namespace: String

    val isClosed: Boolean

    fun addListener(listener: FetchListener): Fetch

    fun removeListener(listener: FetchListener): Fetch

    /**
     * Queues the request; func gets it back once queued, func2 the error when it can't be. A
     * request whose id is already queued or downloading, or already completed with its file
     * present, is left as it is and given back to func.
     */
    fun enqueue(request: Request, func: Func<Request>? = null, func2: Func<Error>? = null): Fetch

    fun getDownloads(func: Func<List<Download>>): Fetch

    fun getDownloadsWithStatus(status: Status, func: Func<List<Download>>): Fetch

    /** Stops the download if running, forgets it and deletes its file. */
    fun delete(id: Int): Fetch

    /** Stops the download if running and forgets it; its file stays. */
    fun remove(id: Int): Fetch

    /** Detaches this instance's listeners; downloads go on, seen by the namespace's next instance. */
    fun close()

    companion object Impl {

        private val handlers = HashMap<String, FetchHandler>()

        @JvmStatic
        fun getInstance(fetchConfiguration: FetchConfiguration): Fetch {
            val handler = synchronized(handlers) {
                handlers.getOrPut(fetchConfiguration.namespace) { FetchHandler(fetchConfiguration) }
            }
            return FetchImpl(handler)
        }
    }
}

private class FetchImpl(private val handler: FetchHandler) : Fetch {

    val listeners = CopyOnWriteArraySet<FetchListener>()

    @Volatile
    override var isClosed = false
        private set

    override val namespace: String get() = handler.configuration.namespace

    init {
        handler.instances.add(this)
    }

    private fun checkOpen() {
        // Throws IllegalStateException; Fetch 2 throws its own FetchException for a closed
        // instance.
        if (isClosed) throw IllegalStateException("This fetch instance ($namespace) has been closed")
    }

    override fun addListener(listener: FetchListener): Fetch {
        checkOpen()
        listeners.add(listener)
        return this
    }

    override fun removeListener(listener: FetchListener): Fetch {
        checkOpen()
        listeners.remove(listener)
        return this
    }

    override fun enqueue(request: Request, func: Func<Request>?, func2: Func<Error>?): Fetch {
        checkOpen()
        handler.enqueue(request, func, func2)
        return this
    }

    override fun getDownloads(func: Func<List<Download>>): Fetch {
        checkOpen()
        handler.post { func.call(handler.copies { true }) }
        return this
    }

    override fun getDownloadsWithStatus(status: Status, func: Func<List<Download>>): Fetch {
        checkOpen()
        handler.post { func.call(handler.copies { it.status == status }) }
        return this
    }

    override fun delete(id: Int): Fetch {
        checkOpen()
        handler.forget(id, Status.DELETED)
        return this
    }

    override fun remove(id: Int): Fetch {
        checkOpen()
        handler.forget(id, Status.REMOVED)
        return this
    }

    override fun close() {
        // Downloads keep running here after every instance is closed. Fetch 2 stops a namespace's
        // downloads once its last instance closes.
        isClosed = true
        handler.instances.remove(this)
        listeners.clear()
    }
}

/** The downloads of one namespace and the threads that fetch them. */
private class FetchHandler(val configuration: FetchConfiguration) {

    val instances = CopyOnWriteArraySet<FetchImpl>()
    private val downloads = LinkedHashMap<Int, DownloadInfo>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = Executors.newFixedThreadPool(configuration.concurrentLimit) { runnable ->
        Thread(runnable, "fetch2-" + configuration.namespace).apply { isDaemon = true }
    }
    private val logger = configuration.logger

    fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    fun copies(filter: (DownloadInfo) -> Boolean): List<Download> = synchronized(downloads) {
        downloads.values.filter(filter).map { it.toDownloadInfo(DownloadInfo()) }
    }

    /** Tells every open instance's listeners, on the main thread, with a copy taken now. */
    private fun tell(info: DownloadInfo, call: (FetchListener, Download) -> Unit) {
        val copy = synchronized(downloads) { info.toDownloadInfo(DownloadInfo()) }
        post { for (instance in instances) for (listener in instance.listeners) call(listener, copy) }
    }

    fun enqueue(request: Request, func: Func<Request>?, func2: Func<Error>?) {
        val info = synchronized(downloads) {
            val existing = downloads[request.id]
            if (existing != null && (existing.status == Status.QUEUED || existing.status == Status.DOWNLOADING ||
                        (existing.status == Status.COMPLETED && File(existing.file).exists()))) {
                null
            } else {
                DownloadInfo().also {
                    it.id = request.id
                    it.namespace = configuration.namespace
                    it.url = request.url
                    it.file = request.file
                    it.priority = request.priority
                    it.networkType = request.networkType
                    it.enqueueAction = request.enqueueAction
                    it.headers = request.headers.toMap()
                    it.status = Status.QUEUED
                    downloads[request.id] = it
                }
            }
        }
        if (info == null) {
            post { func?.call(request) }
            return
        }
        if (configuration.createFileOnEnqueue) {
            try {
                File(info.file).parentFile?.mkdirs()
                File(info.file).createNewFile()
            } catch (e: Exception) {
                synchronized(downloads) {
                    downloads.remove(info.id)
                }
                logger.e("Could not create ${info.file}", e)
                post { func2?.call(Error.FILE_NOT_CREATED) }
                return
            }
        }
        logger.d("Queued ${info.url} to ${info.file}")
        post { func?.call(request) }
        // waitingOnNetwork is always false and the request's network type is ignored. Fetch 2
        // holds a download until the network its type needs is available.
        tell(info) { l, d -> l.onQueued(d, false) }
        // Downloads start in enqueue order on a pool of concurrentLimit threads, whatever their
        // priority. Fetch 2 orders its queue by priority.
        executor.execute { download(info) }
    }

    fun forget(id: Int, status: Status) {
        val info = synchronized(downloads) {
            downloads.remove(id)?.also { it.status = status }
        } ?: return
        if (status == Status.DELETED) File(info.file).delete()
        logger.d("${status.name.lowercase()} ${info.url}")
        tell(info) { l, d -> if (status == Status.DELETED) l.onDeleted(d) else l.onRemoved(d) }
    }

    /** True while info is still this namespace's download with the given status. */
    private fun isStill(info: DownloadInfo, status: Status) = synchronized(downloads) {
        downloads[info.id] === info && info.status == status
    }

    private fun download(info: DownloadInfo) {
        synchronized(downloads) {
            if (downloads[info.id] !== info || info.status != Status.QUEUED) return
            info.status = Status.DOWNLOADING
            info.downloaded = 0L
        }
        // No download blocks are reported and the total is always 1. Fetch 2 lists the blocks of a
        // parallel download here.
        tell(info) { l, d -> l.onStarted(d, emptyList(), 1) }
        try {
            configuration.httpDownloader.execute(info.url, info.headers).use { response ->
                if (!response.isSuccessful) {
                    fail(info, if (response.code == 404) Error.HTTP_NOT_FOUND else Error.REQUEST_NOT_SUCCESSFUL, null)
                    return
                }
                synchronized(downloads) { info.total = response.contentLength }
                val file = File(info.file)
                file.parentFile?.mkdirs()
                val started = SystemClock.elapsedRealtime()
                var reported = started
                // The file is rewritten from its first byte. Fetch 2 resumes a partial file with a
                // range request when the server allows it.
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = response.byteStream.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        synchronized(downloads) { info.downloaded += read }
                        if (!isStill(info, Status.DOWNLOADING)) break
                        val now = SystemClock.elapsedRealtime()
                        if (now - reported >= configuration.progressReportingIntervalMillis) {
                            reported = now
                            val perSecond = info.downloaded * 1000 / maxOf(1L, now - started)
                            val eta = if (info.total > 0 && perSecond > 0) (info.total - info.downloaded) * 1000 / perSecond else -1L
                            tell(info) { l, d -> l.onProgress(d, eta, perSecond) }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            val error = when (e) {
                is UnknownHostException -> Error.UNKNOWN_HOST
                is SocketTimeoutException -> Error.CONNECTION_TIMED_OUT
                is ConnectException -> Error.NO_NETWORK_CONNECTION
                else -> Error.UNKNOWN
            }
            fail(info, error, e)
            return
        }
        val completed = synchronized(downloads) {
            if (downloads[info.id] === info && info.status == Status.DOWNLOADING) {
                if (info.total < 1) info.total = info.downloaded
                info.status = Status.COMPLETED
                true
            } else false
        }
        if (completed) {
            logger.d("Completed ${info.url}")
            tell(info) { l, d -> l.onCompleted(d) }
        } else if (info.status == Status.DELETED && synchronized(downloads) { downloads[info.id] == null }) {
            // Not when the same file has been requested again meanwhile.
            File(info.file).delete()
        }
    }

    private fun fail(info: DownloadInfo, error: Error, throwable: Throwable?) {
        val failed = synchronized(downloads) {
            if (downloads[info.id] === info && info.status == Status.DOWNLOADING) {
                info.status = Status.FAILED
                info.error = error
                true
            } else false
        }
        if (!failed) {
            if (info.status == Status.DELETED && synchronized(downloads) { downloads[info.id] == null }) File(info.file).delete()
            return
        }
        logger.e("Download of ${info.url} failed: $error", throwable)
        tell(info) { l, d -> l.onError(d, error, throwable) }
    }
}
