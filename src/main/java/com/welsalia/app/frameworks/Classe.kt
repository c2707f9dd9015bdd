package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One class (video) of a program. isClassCompleted and programDownloadPrograms are kept on the
 * device only: the first from COMPLETED_CLASSES, the second from the download manager.
 */
data class Classe(
    @SerializedName("videoID")
    var videoID: String = "",
    @SerializedName("classTitle")
    var classTitle: String = "",
    @SerializedName("classDescription")
    var classDescription: String = "",
    @SerializedName("classDuration")
    var classDuration: Int = 0,
    @SerializedName("classThumbnailURL")
    var classThumbnailURL: String = "",
    @SerializedName("freePreview")
    var freePreview: Boolean = false,
    @SerializedName("plantATree")
    var plantATree: Boolean = false,
    var isClassCompleted: Boolean = false,
    var programDownloadPrograms: DownloadPrograms = DownloadPrograms()
) : Serializable
