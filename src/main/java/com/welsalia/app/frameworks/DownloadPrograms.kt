package com.welsalia.app.frameworks

import com.tonyodev.fetch2.Status
import java.io.Serializable

/**
 * The download state of one class: progress in percent, the download manager's status, its
 * request id and the URL it was requested from.
 */
data class DownloadPrograms(
    var progress: Int = 0,
    var status: Status = Status.NONE,
    var downloadReqId: Int = 0,
    var url: String = ""
) : Serializable
