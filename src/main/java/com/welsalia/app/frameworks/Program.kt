package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Class to keep details of a Program
 *
 * Inherits [Serializable]
 * - Has following properties:
 *      [programID]
 *      [category]
 *      [classes]
 *      [folderName]
 *      [heroImageURL]
 *      [instructorDescription]
 *      [instructorName]
 *      [instructorThumbnailURL]
 *      [level]
 *      [numberOfClasses]
 *      [premium]
 *      [programDescription]
 *      [programTitle]
 *      [programTypeBundle]
 *      [tallHeroImageURL]
 *      [teaserVideoID]
 *      [progress]
 *      [selectedCategoryPosition]
 */
data class Program(
    @SerializedName("category")
    var category: String="",
    @SerializedName("classes")
    var classes: ArrayList<Classe> = arrayListOf(),
    @SerializedName("folderName")
    var folderName: String="",
    @SerializedName("heroImageURL")
    var heroImageURL: String="",
    @SerializedName("instructorDescription")
    var instructorDescription: String="",
    @SerializedName("instructorName")
    var instructorName: String="",
    @SerializedName("instructorThumbnailURL")
    var instructorThumbnailURL: String="",
    @SerializedName("level")
    var level: String="",
    @SerializedName("numberOfClasses")
    var numberOfClasses: Int = 0,
    @SerializedName("premium")
    var premium: Boolean = false,
    @SerializedName("programDescription")
    var programDescription: String="",
    @SerializedName("programID")
    var programID: Long = 0,
    @SerializedName("programTitle")
    var programTitle: String="",
    @SerializedName("programTypeBundle")
    var programTypeBundle: Boolean = false,
    @SerializedName("tallHeroImageURL")
    var tallHeroImageURL: String="",
    @SerializedName("teaserVideoID")
    var teaserVideoID: String="",
    var progress: Int = 0,
    var selectedCategoryPosition: Int = -1
): Serializable
