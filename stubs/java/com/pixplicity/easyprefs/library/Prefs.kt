// Stand-in for EasyPrefs (com.pixplicity.easyprefs:library), which is not served: Prefs, a static
// wrapper over one Android SharedPreferences file, set up once by Prefs.Builder in App.onCreate.
package com.pixplicity.easyprefs.library

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences

/**
 * Only part of EasyPrefs' API is here: its float, double and string-set getters and putters are
 * absent.
 */
object Prefs {

    private var preferences: SharedPreferences? = null

    /**
     * The file chosen by the Builder; reading before the Builder has run throws.
     */
    @JvmStatic
    fun getPreferences(): SharedPreferences =
        preferences ?: throw IllegalStateException("Prefs.Builder().setContext(...).build() has not run")

    @JvmStatic
    fun getString(key: String, defValue: String): String = getPreferences().getString(key, defValue) ?: defValue

    @JvmStatic
    fun getInt(key: String, defValue: Int = 0): Int = getPreferences().getInt(key, defValue)

    @JvmStatic
    fun getLong(key: String, defValue: Long = 0L): Long = getPreferences().getLong(key, defValue)

    @JvmStatic
    fun getBoolean(key: String, defValue: Boolean = false): Boolean = getPreferences().getBoolean(key, defValue)

    @JvmStatic
    fun putString(key: String, value: String?) {
        getPreferences().edit().putString(key, value).apply()
    }

    @JvmStatic
    fun putInt(key: String, value: Int) {
        getPreferences().edit().putInt(key, value).apply()
    }

    @JvmStatic
    fun putLong(key: String, value: Long) {
        getPreferences().edit().putLong(key, value).apply()
    }

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) {
        getPreferences().edit().putBoolean(key, value).apply()
    }

    @JvmStatic
    fun contains(key: String): Boolean = getPreferences().contains(key)

    @JvmStatic
    fun remove(key: String) {
        getPreferences().edit().remove(key).apply()
    }

    @JvmStatic
    fun clear() {
        getPreferences().edit().clear().apply()
    }

    /**
     * Picks the file: the prefs name (the package name when none is set), or the default
     * "<package>_preferences" file when setUseDefaultSharedPreference(true).
     */
    class Builder {
        private var context: Context? = null
        private var mode = ContextWrapper.MODE_PRIVATE
        private var prefsName: String? = null
        private var useDefault = false

        fun setContext(context: Context): Builder {
            this.context = context
            return this
        }

        fun setMode(mode: Int): Builder {
            this.mode = mode
            return this
        }

        fun setPrefsName(name: String): Builder {
            prefsName = name
            return this
        }

        fun setUseDefaultSharedPreference(defaultSharedPreference: Boolean): Builder {
            useDefault = defaultSharedPreference
            return this
        }

        fun build() {
            val context = this.context ?: throw IllegalStateException("Prefs.Builder needs setContext")
            // An empty prefs name is used as it stands here, while EasyPrefs falls back to the
            // package name for an empty name as it does for none.
            var name = prefsName ?: context.packageName
            if (useDefault) name = context.packageName + "_preferences"
            preferences = context.getSharedPreferences(name, mode)
        }
    }
}
