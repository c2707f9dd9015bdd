// Stand-in for Fetch 2's DownloadInfo (com.tonyodev.fetch2:fetch2), the Download that Fetch keeps
// and hands out; the first commit's util/toDownloadInfo fills one from any Download.
package com.tonyodev.fetch2.database

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.EnqueueAction
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2.util.defaultEnqueueAction
import com.tonyodev.fetch2.util.defaultError
import com.tonyodev.fetch2.util.defaultNetworkType
import com.tonyodev.fetch2.util.defaultPriority
import com.tonyodev.fetch2.util.defaultStatus
import com.tonyodev.fetch2core.Extras

/**
 * Holds a download's fields as mutable properties; progress is -1 until total reaches 1, and
 * request is rebuilt on every read from url, file, priority, network type, enqueue action and
 * headers only, so group, tag, identifier and extras never reach it.
 */
class DownloadInfo : Download {
    override var id: Int = 0
    override var namespace: String = ""
    override var url: String = ""
    override var file: String = ""
    override var group: Int = 0
    override var priority: Priority = defaultPriority
    override var headers: Map<String, String> = emptyMap()
    override var downloaded: Long = 0L
    override var total: Long = -1L
    override var status: Status = defaultStatus
    override var error: Error = defaultError
    override var networkType: NetworkType = defaultNetworkType
    override var created: Long = System.currentTimeMillis()
    override var tag: String? = null
    override var enqueueAction: EnqueueAction = defaultEnqueueAction
    override var identifier: Long = 0L
    override var downloadOnEnqueue: Boolean = true
    override var extras: Extras = Extras.emptyExtras
    override var autoRetryMaxAttempts: Int = 0
    override var autoRetryAttempts: Int = 0

    override val progress: Int
        get() = when {
            total < 1 -> -1
            downloaded >= total -> 100
            else -> (downloaded * 100 / total).toInt()
        }

    /** The request this download was made from: same url, file and so the same id. */
    override val request: Request
        get() = Request(url, file).also {
            it.priority = priority
            it.networkType = networkType
            it.enqueueAction = enqueueAction
            it.headers.putAll(headers)
        }

    override fun toString(): String = "DownloadInfo(id=$id, url=$url, file=$file, status=$status, progress=$progress, error=$error)"
}
