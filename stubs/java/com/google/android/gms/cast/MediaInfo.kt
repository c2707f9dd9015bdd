// Stand-in for the Cast SDK's media types (com.google.android.gms:play-services-cast), which are not
// served: MediaInfo, MediaMetadata, MediaQueueItem and MediaStatus's constants, as the app builds
// them for the cast stand-in device (framework/CastContext.kt).
package com.google.android.gms.cast

import com.google.android.gms.common.images.WebImage

class MediaInfo private constructor(
    val contentId: String,
    val streamType: Int,
    val contentType: String?,
    val metadata: MediaMetadata?
) {

    class Builder(private val contentId: String) {
        private var streamType = STREAM_TYPE_NONE
        private var contentType: String? = null
        private var metadata: MediaMetadata? = null

        fun setStreamType(streamType: Int): Builder {
            this.streamType = streamType
            return this
        }

        fun setContentType(contentType: String?): Builder {
            this.contentType = contentType
            return this
        }

        fun setMetadata(metadata: MediaMetadata?): Builder {
            this.metadata = metadata
            return this
        }

        fun build() = MediaInfo(contentId, streamType, contentType, metadata)
    }

    companion object {
        const val STREAM_TYPE_NONE = 0
        const val STREAM_TYPE_BUFFERED = 1
        const val UNKNOWN_DURATION = -1L
    }
}

class MediaMetadata(val mediaType: Int) {

    private val strings = LinkedHashMap<String, String?>()

    val images: MutableList<WebImage> = ArrayList()

    /**
     * Any key and value are stored; the real MediaMetadata throws IllegalArgumentException when a
     * well-known key of another type is put as a string.
     */
    fun putString(key: String, value: String?) {
        strings[key] = value
    }

    fun getString(key: String): String? = strings[key]

    fun addImage(image: WebImage) {
        images.add(image)
    }

    companion object {
        const val MEDIA_TYPE_MOVIE = 1
        const val KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE"
        const val KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE"
        const val KEY_ARTIST = "com.google.android.gms.cast.metadata.ARTIST"
    }
}

class MediaQueueItem private constructor(val media: MediaInfo, val autoplay: Boolean, val preloadTime: Double) {

    class Builder(private val media: MediaInfo) {
        private var autoplay = true
        private var preloadTime = 0.0

        fun setAutoplay(autoplay: Boolean): Builder {
            this.autoplay = autoplay
            return this
        }

        /**
         * Any value is kept; the real builder throws IllegalArgumentException for a negative or
         * NaN preload time.
         */
        fun setPreloadTime(preloadTime: Double): Builder {
            this.preloadTime = preloadTime
            return this
        }

        fun build() = MediaQueueItem(media, autoplay, preloadTime)
    }
}

object MediaStatus {
    const val REPEAT_MODE_REPEAT_OFF = 0
}
