package com.welsalia.app

import android.app.Application
import com.b.a.a.a_2
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.tonyodev.a.i
import com.tonyodev.fetch2.e_2
import com.tonyodev.fetch2.f_2
import io.github.inflationx.a.f
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import java.io.File
import org.greenrobot.eventbus.c

class App: Application() {

    companion object {
        lateinit var instance: App
        lateinit var firebaseAnalytics: FirebaseAnalytics
        var logEnabled = false
        var isTablet = false
        var forceTablet = false
        var debugMode = false
        var eventBus: c? = null

        var fcmEnabled = true

        val CURRENT_URL = "https://studio.example/"
    }

    /**
     * Whenever field.a() returns true, a new instance is built from fetchConfig and kept. Read
     * only after onCreate has set both.
     */
    var fetch: e_2? = null
        get() {
            if (field!!.a()) {
                field = e_2.a_2.a(fetchConfig!!)
            }
            return field
        }
        private set

    private var fetchConfig: f_2? = null

    private var downloadsDir: File? = null

    /**
     * The folder and any missing parents are created on first request; an existing folder is
     * returned as is.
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
        // forceTablet can only turn tablet mode on, never off.
        if (forceTablet) {
            isTablet = true
        }

        // Prefs setup
        a_2.a_3().a(this)
            .a()
            .a(packageName)
            .b()
            .c()

        // Installed in Application.onCreate so the default font applies to views inflated
        // afterwards.
        val viewPumpBuilder = f.b.b()
        viewPumpBuilder.a.add(
            CalligraphyInterceptor(
                CalligraphyConfig.Builder()
                    .setDefaultFontPath("font/Lato-Regular.ttf")
                    .setFontAttrId(R.attr.fontPath)
                    .build()
            )
        )
        f.b.a(viewPumpBuilder.a())
        // Until this runs, reading the lateinit instance throws.
        instance = this

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        if (fcmEnabled) FirebaseInstanceId.a().d().a(FcmTokenListener)

        val fetchConfigBuilder = f_2.a_2(this)
        fetchConfigBuilder.c = 10
        fetchConfigBuilder.u = false
        fetchConfigBuilder.j = true
        // Applies the logging flag and the namespace to the logger
        val logger = fetchConfigBuilder.h_3
        // An i logger still named "fetch2" is renamed to b_3; other loggers only receive the e
        // flag.
        if (logger is i) {
            logger.a(fetchConfigBuilder.e)
            if (logger.a == "fetch2") {
                logger.a = fetchConfigBuilder.b_3
            }
        } else {
            fetchConfigBuilder.h_3.a(fetchConfigBuilder.e)
        }
        // Passes the adjusted logger in place of h_3; arguments must stay in the constructor's
        // order.
        fetchConfig = f_2(
            fetchConfigBuilder.a,
            fetchConfigBuilder.b_3,
            fetchConfigBuilder.c,
            fetchConfigBuilder.d,
            fetchConfigBuilder.e,
            fetchConfigBuilder.f,
            fetchConfigBuilder.g_3,
            logger,
            fetchConfigBuilder.i,
            fetchConfigBuilder.j,
            fetchConfigBuilder.k,
            fetchConfigBuilder.l,
            fetchConfigBuilder.m,
            fetchConfigBuilder.n,
            fetchConfigBuilder.o,
            fetchConfigBuilder.p,
            fetchConfigBuilder.q,
            fetchConfigBuilder.r,
            fetchConfigBuilder.s,
            fetchConfigBuilder.t,
            fetchConfigBuilder.u,
            fetchConfigBuilder.v,
            fetchConfigBuilder.w
        )

        // The fetch getter reuses this fetchConfig for every rebuild.
        fetch = e_2.a_2.a(fetchConfig!!)

        // App-specific external directory; Android may return null here when that storage is
        // unavailable.
        downloadsDir = applicationContext?.getExternalFilesDir("Downloads")
        // Creating download directory
        if (!downloadsDir!!.exists()) {
            downloadsDir?.mkdirs()
        }
    }
}
