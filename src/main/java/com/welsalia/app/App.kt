/*
 * Sets up process-wide state when the application starts: tablet detection, preferences, a default
 * font through ViewPump, analytics, an optional FCM token request and a Fetch download manager
 * with its configuration. The companion object exposes that state statically, with instance and
 * firebaseAnalytics filled in onCreate, and reads server URLs from a private settings file. The
 * fetch property rebuilds its instance from the stored configuration once the current one is
 * closed. getDownloadSubfolder creates folders beneath the external Downloads directory, which is
 * set at the end of onCreate.
 */
package com.welsalia.app

import android.app.Application
import com.pixplicity.easyprefs.library.Prefs
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.tonyodev.fetch2core.FetchLogger
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import java.io.File
import org.greenrobot.eventbus.EventBus

class App: Application() {

    companion object {
        /**
         * Assigned in onCreate; settings(), and so getBaseUrl and getVideoUrl, throw
         * UninitializedPropertyAccessException if called before that.
         */
        lateinit var instance: App
        lateinit var firebaseAnalytics: FirebaseAnalytics
        var logEnabled = false
        var isTablet = false
        /**
         * Read once in onCreate, where true overrides the isTablet resource value; setting it
         * later has no effect on isTablet.
         */
        var forceTablet = false
        var debugMode = false
        var eventBus: EventBus? = null

        /**
         * Checked only in onCreate to decide whether the FCM token request is made.
         */
        var fcmEnabled = true

        val CURRENT_URL = "https://studio.example/"
        val VIDEO_URL = "https://media.example/"

        /**
         * The API base and the video host are settings (SharedPreferences "settings", keys baseUrl
         * and videoUrl), so that a run can point them at another server; a logout keeps them.
         */
        fun getBaseUrl(): String = settings().getString("baseUrl", CURRENT_URL)!!

        fun getVideoUrl(): String = settings().getString("videoUrl", VIDEO_URL)!!

        private fun settings() = instance.getSharedPreferences("settings", MODE_PRIVATE)
    }

    /**
     * Whenever field.isClosed is true, a new instance is built from fetchConfig and kept. Read
     * only after onCreate has set both.
     */
    var fetch: Fetch? = null
        get() {
            if (field!!.isClosed) {
                // Reuses the configuration built in onCreate, so the reopened instance has the
                // same limits, logger and namespace.
                field = Fetch.Impl.getInstance(fetchConfig!!)
            }
            return field
        }
        private set

    private var fetchConfig: FetchConfiguration? = null

    private var downloadsDir: File? = null

    /**
     * Returns the folder under downloadsDir, creating it and any missing parents first; while
     * downloadsDir is null, File treats folderName as a relative path.
     */
    fun getDownloadSubfolder(folderName: String): File {
        val subDir = File(downloadsDir?.absolutePath, folderName)
        if (!subDir.exists()) {
            subDir.mkdirs()
        }
        return subDir
    }

    override fun onCreate() {
        super.onCreate()

        isTablet = resources.getBoolean(R.bool.isTablet)
        if (forceTablet) {
            isTablet = true
        }

        // Prefs setup
        Prefs.Builder().setContext(this)
            .setMode(MODE_PRIVATE)
            .setPrefsName(packageName)
            .setUseDefaultSharedPreference(true)
            .build()

        val viewPumpBuilder = ViewPump.builder()
        viewPumpBuilder.addInterceptor(
            CalligraphyInterceptor(
                CalligraphyConfig.Builder()
                    .setDefaultFontPath("font/Lato-Regular.ttf")
                    .setFontAttrId(R.attr.fontPath)
                    .build()
            )
        )
        ViewPump.init(viewPumpBuilder.build())
        // From here on the companion helpers that read settings() can be called.
        instance = this

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // The token arrives asynchronously; FcmTokenListener handles both success and failure.
        if (fcmEnabled) FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(FcmTokenListener)

        val fetchConfigBuilder = FetchConfiguration.Builder(this)
        // Allows up to 10 parallel downloads, creates no file at enqueue time and enables retries
        // when the network comes back.
        fetchConfigBuilder.setDownloadConcurrentLimit(10)
        fetchConfigBuilder.createDownloadFileOnEnqueue(false)
        fetchConfigBuilder.enableRetryOnNetworkGain(true)
        // Applies the logging flag and the namespace to the logger
        val logger = fetchConfigBuilder.logger
        // A FetchLogger still tagged "fetch2" takes the namespace as its tag; other loggers only
        // receive the loggingEnabled flag.
        if (logger is FetchLogger) {
            logger.enabled = fetchConfigBuilder.loggingEnabled
            if (logger.tag == "fetch2") {
                logger.tag = fetchConfigBuilder.namespace
            }
        } else {
            fetchConfigBuilder.logger.enabled = fetchConfigBuilder.loggingEnabled
        }
        // Passes the adjusted logger in place of the builder's; arguments must stay in the
        // constructor's order.
        fetchConfig = FetchConfiguration(
            fetchConfigBuilder.appContext,
            fetchConfigBuilder.namespace,
            fetchConfigBuilder.concurrentLimit,
            fetchConfigBuilder.progressReportingIntervalMillis,
            fetchConfigBuilder.loggingEnabled,
            fetchConfigBuilder.httpDownloader,
            fetchConfigBuilder.globalNetworkType,
            logger,
            fetchConfigBuilder.autoStart,
            fetchConfigBuilder.retryOnNetworkGain,
            fetchConfigBuilder.fileServerDownloader,
            fetchConfigBuilder.hashCheckingEnabled,
            fetchConfigBuilder.fileExistChecksEnabled,
            fetchConfigBuilder.storageResolver,
            fetchConfigBuilder.fetchNotificationManager,
            fetchConfigBuilder.fetchDatabaseManager,
            fetchConfigBuilder.backgroundHandler,
            fetchConfigBuilder.prioritySort,
            fetchConfigBuilder.internetCheckUrl,
            fetchConfigBuilder.activeDownloadsCheckInterval,
            fetchConfigBuilder.createFileOnEnqueue,
            fetchConfigBuilder.maxAutoRetryAttempts,
            fetchConfigBuilder.preAllocateFileOnCreation
        )

        // Built only after fetchConfig exists, since the fetch getter rebuilds from fetchConfig!!.
        fetch = Fetch.Impl.getInstance(fetchConfig!!)

        // getExternalFilesDir can return null when external storage is unavailable; downloadsDir
        // then stays null.
        downloadsDir = applicationContext?.getExternalFilesDir("Downloads")
        // Creating download directory
        if (downloadsDir?.exists() == false) {
            downloadsDir?.mkdirs()
        }
    }
}
