/*
 * Declares package-level defaults for network type, priority, error, status, priority sort order
 * and enqueue action, plus shared downloader instances and a logger.
 */
package com.tonyodev.fetch2.util

import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2core.FetchLogger
import com.tonyodev.fetch2core.FileServerDownloader
import com.tonyodev.fetch2core.Logger
import com.tonyodev.fetch2.EnqueueAction
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.FetchFileServerDownloader
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.PrioritySort
import com.tonyodev.fetch2.Status

val defaultNetworkType: NetworkType = NetworkType.ALL

val globalNetworkType: NetworkType = NetworkType.GLOBAL_OFF

val defaultPriority = Priority.NORMAL

val defaultError = Error.NONE

val defaultStatus = Status.NONE

val defaultSortOrder = PrioritySort.ASC

val defaultEnqueueAction = EnqueueAction.UPDATE_ACCORDINGLY

/**
 * Top-level vals are initialised once, so these two downloaders are shared by every
 * caller, not built per use.
 */
val defaultDownloader : Downloader<*, *> = OkHttpDownloader()

val defaultFileServerDownloader : FileServerDownloader = FetchFileServerDownloader()

/**
 * The tag "fetch2" is the value App.onCreate looks for before replacing a FetchLogger's tag with
 * the configured namespace.
 */
val defaultLogger: Logger = FetchLogger("fetch2")
