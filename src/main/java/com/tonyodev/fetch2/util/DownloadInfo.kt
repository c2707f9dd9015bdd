/*
 * Writes the listed fields of a Download onto a DownloadInfo the caller supplies and returns that
 * same object, so one record can be refilled instead of a new one being allocated.
 */
package com.tonyodev.fetch2.util

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.database.DownloadInfo
import kotlin.collections.toMap

fun Download.toDownloadInfo(downloadInfo: DownloadInfo) : DownloadInfo {
    downloadInfo.id = this.id
    downloadInfo.namespace = this.namespace
    downloadInfo.url = this.url
    downloadInfo.file = this.file
    downloadInfo.group = this.group
    downloadInfo.priority = this.priority
    // Kotlin's toMap builds a new map, so the target does not share the Download's headers map;
    // extras, by contrast, is assigned by reference.
    downloadInfo.headers = this.headers.toMap()
    downloadInfo.downloaded = this.downloaded
    downloadInfo.total = this.total
    downloadInfo.status = this.status
    downloadInfo.networkType = this.networkType
    downloadInfo.error = this.error
    downloadInfo.created = this.created
    downloadInfo.tag = this.tag
    downloadInfo.enqueueAction = this.enqueueAction
    downloadInfo.identifier = this.identifier
    downloadInfo.downloadOnEnqueue = this.downloadOnEnqueue
    downloadInfo.extras = this.extras
    downloadInfo.autoRetryMaxAttempts = this.autoRetryMaxAttempts
    downloadInfo.autoRetryAttempts = this.autoRetryAttempts
    return downloadInfo
}
