// Stand-in for Fetch 2 (com.tonyodev.fetch2:fetch2), which is not served: its request, download,
// status, listener and configuration types. The engine is Fetch.kt beside this file; the defaults
// come from the first commit's com/tonyodev/fetch2/util/FetchDefaults.kt.
package com.tonyodev.fetch2

import android.content.Context
import android.os.Handler
import com.tonyodev.fetch2.util.defaultDownloader
import com.tonyodev.fetch2.util.defaultFileServerDownloader
import com.tonyodev.fetch2.util.defaultEnqueueAction
import com.tonyodev.fetch2.util.defaultLogger
import com.tonyodev.fetch2.util.defaultNetworkType
import com.tonyodev.fetch2.util.defaultPriority
import com.tonyodev.fetch2.util.defaultSortOrder
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2core.Extras
import com.tonyodev.fetch2core.FileServerDownloader
import com.tonyodev.fetch2core.Logger

/**
 * PAUSED, CANCELLED and ADDED, which Fetch 2 also has, are absent here.
 */
enum class Status { NONE, QUEUED, DOWNLOADING, COMPLETED, FAILED, REMOVED, DELETED }

enum class Error {
    NONE, UNKNOWN, HTTP_NOT_FOUND, REQUEST_NOT_SUCCESSFUL, UNKNOWN_HOST, CONNECTION_TIMED_OUT,
    NO_NETWORK_CONNECTION, FILE_NOT_CREATED
}

/**
 * Fetch 2 also has WIFI_ONLY and UNMETERED.
 */
enum class NetworkType { GLOBAL_OFF, ALL }

/**
 * Fetch 2 also has LOW and HIGH.
 */
enum class Priority { NORMAL }

enum class PrioritySort { ASC }

/**
 * Fetch 2 also has REPLACE_EXISTING, INCREMENT_FILE_NAME and DO_NOT_ENQUEUE_IF_EXISTING.
 */
enum class EnqueueAction { UPDATE_ACCORDINGLY }

/** A download of url into the file at path file; its id is made from the two. */
open class Request(val url: String, val file: String) {
    val id: Int = url.hashCode() * 31 + file.hashCode()
    var priority: Priority = defaultPriority
    var networkType: NetworkType = defaultNetworkType
    var enqueueAction: EnqueueAction = defaultEnqueueAction
    val headers: MutableMap<String, String> = mutableMapOf()

    fun addHeader(key: String, value: String) {
        headers[key] = value
    }
}

/** A download as Fetch reports it; progress is 0-100, or -1 while the size is unknown. */
interface Download {
    val id: Int
    val namespace: String
    val url: String
    val file: String
    val group: Int
    val priority: Priority
    val headers: Map<String, String>
    val downloaded: Long
    val total: Long
    val status: Status
    val error: Error
    val networkType: NetworkType
    val progress: Int
    val created: Long
    val request: Request
    val tag: String?
    val enqueueAction: EnqueueAction
    val identifier: Long
    val downloadOnEnqueue: Boolean
    val extras: Extras
    val autoRetryMaxAttempts: Int
    val autoRetryAttempts: Int
}

/** Fetch calls its listeners on the main thread, each with a copy of the download. */
interface FetchListener {
    /**
     * Fetch 2's listener also has onAdded, onWaitingNetwork, onPaused, onResumed, onCancelled and
     * onDownloadBlockUpdated; this one has none of them.
     */
    fun onQueued(download: Download, waitingOnNetwork: Boolean)
    fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int)
    fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long)
    fun onCompleted(download: Download)
    fun onError(download: Download, error: Error, throwable: Throwable?)
    fun onRemoved(download: Download)
    fun onDeleted(download: Download)
}

abstract class AbstractFetchListener : FetchListener {
    override fun onQueued(download: Download, waitingOnNetwork: Boolean) {}
    override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {}
    override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {}
    override fun onCompleted(download: Download) {}
    override fun onError(download: Download, error: Error, throwable: Throwable?) {}
    override fun onRemoved(download: Download) {}
    override fun onDeleted(download: Download) {}
}

/** Fetch's FileServerDownloader; see FileServerDownloader (fetch2core) for why nothing calls it. */
class FetchFileServerDownloader : FileServerDownloader

/** Decides where files go; this app gives full paths, so none is set. */
interface StorageResolver

/** Shows download notifications; this app runs its own service (MyService), so none is set. */
interface FetchNotificationManager

/** Stores downloads; none set means this stand-in keeps them in memory per namespace. */
interface FetchDatabaseManager

/**
 * A Fetch instance's settings. Those this stand-in acts on: namespace (instances of one namespace
 * share their downloads), concurrentLimit, progressReportingIntervalMillis, httpDownloader,
 * logger and createFileOnEnqueue; the others are kept as given.
 */
class FetchConfiguration(
    val appContext: Context,
    val namespace: String,
    val concurrentLimit: Int,
    val progressReportingIntervalMillis: Long,
    val loggingEnabled: Boolean,
    val httpDownloader: Downloader<*, *>,
    val globalNetworkType: NetworkType,
    val logger: Logger,
    val autoStart: Boolean,
    val retryOnNetworkGain: Boolean,
    val fileServerDownloader: FileServerDownloader,
    val hashCheckingEnabled: Boolean,
    val fileExistChecksEnabled: Boolean,
    val storageResolver: StorageResolver?,
    val fetchNotificationManager: FetchNotificationManager?,
    val fetchDatabaseManager: FetchDatabaseManager?,
    val backgroundHandler: Handler?,
    val prioritySort: PrioritySort,
    val internetCheckUrl: String?,
    val activeDownloadsCheckInterval: Long,
    val createFileOnEnqueue: Boolean,
    val maxAutoRetryAttempts: Int,
    val preAllocateFileOnCreation: Boolean
) {

    /** Starts from Fetch's defaults (FetchDefaults); its values are readable for the constructor. */
    class Builder(context: Context) {
        val appContext: Context = context.applicationContext
        var namespace = "LibGlobalFetchLib"
        var concurrentLimit = 1
        var progressReportingIntervalMillis = 2000L
        var loggingEnabled = false
        var httpDownloader: Downloader<*, *> = defaultDownloader
        var globalNetworkType: NetworkType = com.tonyodev.fetch2.util.globalNetworkType
        var logger: Logger = defaultLogger
        var autoStart = true
        var retryOnNetworkGain = false
        var fileServerDownloader: FileServerDownloader = defaultFileServerDownloader
        var hashCheckingEnabled = false
        var fileExistChecksEnabled = true
        var storageResolver: StorageResolver? = null
        var fetchNotificationManager: FetchNotificationManager? = null
        var fetchDatabaseManager: FetchDatabaseManager? = null
        var backgroundHandler: Handler? = null
        var prioritySort: PrioritySort = defaultSortOrder
        var internetCheckUrl: String? = null
        var activeDownloadsCheckInterval = 300000L
        var createFileOnEnqueue = true
        var maxAutoRetryAttempts = 0
        var preAllocateFileOnCreation = true

        /**
         * Only three of Fetch 2's builder setters exist here and there is no build(). The other
         * fields are set directly and passed to FetchConfiguration's public constructor, which
         * Fetch 2 keeps private.
         */
        fun setDownloadConcurrentLimit(downloadConcurrentLimit: Int): Builder {
            concurrentLimit = downloadConcurrentLimit
            return this
        }

        fun enableRetryOnNetworkGain(enabled: Boolean): Builder {
            retryOnNetworkGain = enabled
            return this
        }

        fun createDownloadFileOnEnqueue(create: Boolean): Builder {
            createFileOnEnqueue = create
            return this
        }
    }
}
