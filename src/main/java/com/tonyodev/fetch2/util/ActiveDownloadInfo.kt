/*
 * Pairs an optional boolean observer with an includeAddedDownloads flag; equals and hashCode look
 * only at the observer, so instances that differ just in the flag compare equal and hash alike.
 */
package com.tonyodev.fetch2.util

import com.tonyodev.fetch2core.FetchObserver

class ActiveDownloadInfo {

    private var fetchObserver: FetchObserver<Boolean>? = null

    var includeAddedDownloads: Boolean = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        return fetchObserver == (other as ActiveDownloadInfo).fetchObserver
    }

    override fun hashCode(): Int {
        return fetchObserver?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "ActiveDownloadInfo(fetchObserver=$fetchObserver, includeAddedDownloads=$includeAddedDownloads)"
    }
}
