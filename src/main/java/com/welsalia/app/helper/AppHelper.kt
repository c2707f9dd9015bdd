/*
 * Shared helpers held in one singleton: fragment transactions, connectivity and storage checks,
 * toasts and dialogs, Picasso image loading, and JSON lists kept in Prefs. Image requests enter
 * through loadImage, which picks a target size and passes it to loadImageResized. List edits go
 * through loadList: the whole list is read as a copy, changed, and written back as JSON under the
 * same key. The only mutable state is the last Toast, so each new toast cancels the one still
 * showing.
 */
package com.welsalia.app.helper

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.util.Patterns
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.pixplicity.easyprefs.library.Prefs
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.welsalia.app.App
import com.welsalia.app.R
import com.welsalia.app.frameworks.Program
import java.lang.reflect.Type

object AppHelper {

    /**
     * Last toast shown, kept so showToast can cancel it before showing the next one; null until
     * the first call.
     */
    private var currentToast: Toast? = null

    /**
     * Adds to the back stack under the fragment's simple class name, so going back undoes the
     * replace; commit() throws if the host state was already saved.
     */
    fun replaceFragment(manager: FragmentManager,fragment: Fragment,containerId: Int){
        manager.beginTransaction().apply {
            setReorderingAllowed(true)
            addToBackStack(fragment::class.java.simpleName)
            replace(containerId, fragment) // Replace the container with the new fragment
            commit()
        }
    }


    /**
     * Posts the toast to the main looper so this can be called from any thread, and still returns
     * false at once. A null context skips the check and returns true.
     */
    fun checkInternet(context: Context?): Boolean {
        if (context != null) {
            if (isNetworkConnected(context)) {
                return true
            } else {
                Handler(Looper.getMainLooper()).post {
                    showToast(context, context.getString(R.string.internet_string))
                }
                return false
            }
        }
        return true
    }

    fun getJwtToken(): String {
        return Prefs.getString("JWT_TOKEN", "")
    }

    /**
     * True if any network in allNetworkInfo reports connected, not only the active one; an
     * exception is printed and gives false.
     */
    fun isNetworkConnected(context: Context?): Boolean {
        var result = false
        if (context != null) {
            try {
                val cm: ConnectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                for (ni in cm.allNetworkInfo) if (ni.isConnected) result = true
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        return result
    }

    /**
     * Checks only the active network, so no active network gives false.
     */
    fun isOnWifi(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        return activeNetwork?.type == ConnectivityManager.TYPE_WIFI
    }

    /**
     * Free space on the data partition in decimal units is blocks times block size. For example,
     * 250,000 free blocks of 4,096 bytes is 1.024 GB, which passes the 1 GB test but not the 5 GB
     * one. The 1 GB test is inclusive, the 5 GB test strict.
     */
    fun hasEnoughStorage(allowOneGigabyte:Boolean): Boolean {
            val internalStorage = Environment.getDataDirectory() // Internal storage directory
            if (internalStorage != null && internalStorage.exists() && internalStorage.isDirectory) {
                val stat = StatFs(internalStorage.absolutePath) // Get storage info
                val availableSize = stat.availableBlocksLong * stat.blockSizeLong // Calculate available storage

                // A lower threshold of 1 GB applies when allowed
                if (allowOneGigabyte){
                    return availableSize >= 1_000_000_000L
                }
                return availableSize > 5_000_000_000L
            }
            // A missing or non-directory data dir counts as not enough space.
            return false
    }


    fun isLandscape(context: Context): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Splits into hours and leftover minutes. For example, 135 gives "2hr 15min" and 45 gives
     * "45min"; the remainder is printed even when zero, so 120 gives "2hr 0min".
     */
    fun formatDuration(minutes: Int): String {
        val hours = minutes / 60
        val remainingMinutes = minutes % 60

        return if (hours == 0) {
            "${remainingMinutes}min"
        } else {
            "${hours}hr ${remainingMinutes}min"
        }
    }

    /**
     * Unlike replaceFragment, this stacks the fragment over the container with no back stack
     * entry, tagged by its simple class name. commitAllowingStateLoss lets it run after state is
     * saved, but the change can be lost on restore.
     */
    fun addFragment(manager: FragmentManager, fragment: Fragment, container: Int) {
        manager.beginTransaction()
            .add(container, fragment, fragment.javaClass.simpleName)
            .commitAllowingStateLoss()
    }

    /**
     * The type picks the background tint: 0 red, 1 green, 2 primary, and any other value keeps the
     * default. Text is white in every case. When the toast has no view, the styling calls are
     * skipped and the toast still shows.
     */
    fun showToast(context: Context, text: String, type: Int = 0) {
        // Cancel the existing Toast if any
        currentToast?.cancel()

        // Create a new Toast
        currentToast = Toast.makeText(context, text, Toast.LENGTH_LONG)

        // Customize color based on type
        val view = currentToast?.view
        val textView = view?.findViewById<TextView>(android.R.id.message)
        textView?.setTextColor(ContextCompat.getColorStateList(context, R.color.white))
        when (type) {
            0 -> view?.background?.setTintList(ContextCompat.getColorStateList(context, R.color.red)) // Error
            1 -> view?.background?.setTintList(ContextCompat.getColorStateList(context, R.color.green)) // Success
            2 -> view?.background?.setTintList(ContextCompat.getColorStateList(context, R.color.colorPrimary)) // Info
        }

        // Show the Toast
        currentToast?.show()
    }

    /**
     * Empty text fails early; otherwise the whole string must match Android's EMAIL_ADDRESS
     * pattern.
     */
    fun isValidEmail(email: String): Boolean {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * The OK button's listener does nothing, so pressing it only dismisses the dialog.
     */
    fun showMessageDialog(context: Context, message: String) {
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, NoOpClickListener)
            .show()
    }

    private object NoOpClickListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {

        }
    }

    /**
     * Used for loads with no ImageView; every callback ignores its result, so the image is only
     * fetched.
     */
    private fun createImageCallback(): Target {
        return object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {}
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
            override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {}
        }
    }

    /**
     * The medium flag wins over low, and sizes come from ImageSizes.largeImageWidth. For example,
     * a width of 900 gives 600x360 for medium and 360x257 for low after toInt truncation. Null,
     * empty or the literal "null" loads nothing.
     */
    fun loadImage(model: String?, imageView: ImageView?, medium:Boolean = false,low:Boolean = false) {
        if (medium && !model.isNullOrEmpty() && model!= "null") {
            AppHelper.loadImageResized(
                model,
                imageView,
                ImageSizes.largeImageWidth / 1.5,
                ImageSizes.largeImageWidth / 2.5
            )
        }
        else if (low && !model.isNullOrEmpty() && model!= "null") {
            AppHelper.loadImageResized(
                model,
                imageView,
                ImageSizes.largeImageWidth / 2.5,
                ImageSizes.largeImageWidth / 3.5
            )
        }
        else if (!model.isNullOrEmpty() && model!= "null") {
            // Passing 0.0 for both sizes tells loadImageResized to skip resizing.
            AppHelper.loadImageResized(model, imageView, 0.0, 0.0)
        }
    }

    private fun loadImageResized(model: String, imageView: ImageView?, imageWidth: Double, imageHeight: Double) {

        // Guards again here, since this method takes a non-null model but not the other checks.
        if (model.isEmpty() || model == "null") return

        // Both sizes must be nonzero to resize. centerCrop needs a resize, fills that box and
        // trims the overflow.
        if (imageWidth != 0.0 && imageHeight != 0.0) {
            if (imageView != null) {
                Picasso.get().load(model)
                    .resize(imageWidth.toInt(), imageHeight.toInt())
                    .centerCrop()
                    .into(imageView)
            } else {
                // With no view, the load still runs into an empty Target.
                Picasso.get().load(model)
                    .resize(imageWidth.toInt(), imageHeight.toInt())
                    .centerCrop()
                    .into(createImageCallback())
            }
        } else {
            if (imageView != null) {
                Picasso.get().load(model).into(imageView)
            } else {
                Picasso.get().load(model)
                    .into(createImageCallback())
            }
        }
    }

    /**
     * Width in pixels from the default display's metrics, filled into a fresh DisplayMetrics.
     */
    fun getScreenWidth(context: Activity): Int {
        val displayMetrics = DisplayMetrics()
        context.windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

    fun getScreenHeight(context: Activity): Int {
        val displayMetrics = DisplayMetrics()
        context.windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

    /**
     * Matches the level text exactly and with case. Any other text gets the same image as "All
     * Levels".
     */
    fun setLevelImage(baseContext: Activity, level: String, imageView: ImageView?) {
        when (level) {
            "All Levels" -> {
                imageView?.setImageDrawable(baseContext.getDrawable(R.drawable.level0))
            }
            "Beginner" -> {
                imageView?.setImageDrawable(baseContext.getDrawable(R.drawable.level1))
            }
            "Intermediate" -> {
                imageView?.setImageDrawable(baseContext.getDrawable(R.drawable.level2))
            }
            "Advanced" -> {
                imageView?.setImageDrawable(baseContext.getDrawable(R.drawable.level3))
            }
            else -> {
                imageView?.setImageDrawable(baseContext.getDrawable(R.drawable.level0))
            }
        }
    }

    /**
     * Reads a JSON array of strings stored under COMPLETED_CLASSES.
     * Nothing stored, or the text "null", gives an empty list.
     */
    fun getCompletedClasses(): ArrayList<String> {

        val json = Prefs.getString("COMPLETED_CLASSES", "")
        val gson = Gson()
        // The TypeToken keeps the element type at runtime, so Gson builds Strings.
        val type: Type = object : TypeToken<ArrayList<String>>() {}.type
        // Gson returns null for empty input, and that null is what the elvis operator turns into
        // an empty list.
        return gson.fromJson<ArrayList<String>?>(json, type) ?: ArrayList()
    }

    fun isPremiumMember(): Boolean {
        return Prefs.getBoolean("isPremiumMember")
    }
    /**
     * Appends folder/id.mp4 to the base as is. For example, folder "yoga" and id "12" give base +
     * "yoga/12.mp4", so the base must end with a slash.
     */
    fun buildVideoUrl(videoID: String,folderName:String): String {
        return App.getVideoUrl() + "$folderName/$videoID.mp4"
    }

    /**
     * The key decides the element type: DownloadQueueList holds Program, CompletedClassListId
     * holds String, and any other key holds Boolean. Empty text gives an empty list. The result is
     * a fresh mutable copy, so changes persist only when written back, as removeFromList does.
     */
    fun loadList(key:String): ArrayList<Any> {
        val json = Prefs.getString(key, "")
        val gson = Gson()

        val list: List<Any>
        if (key == "DownloadQueueList") {
            list = if (json.isNullOrEmpty()) arrayListOf<Any>() else gson.fromJson(json, object : TypeToken<List<Program>>() {}.type)
        } else if (key == "CompletedClassListId") {
            list = if (json.isNullOrEmpty()) arrayListOf<Any>() else gson.fromJson(json, object : TypeToken<List<String>>() {}.type)
        } else {
            list = if (json.isNullOrEmpty()) arrayListOf<Any>() else gson.fromJson(json, object : TypeToken<List<Boolean>>() {}.type)
        }
        // Logs the size at error level on every call.
        Log.e("save", "fetchArrayList: " + list.size )
        return ArrayList(list)
    }

    /**
     * A Program matches by programID and every match is dropped, while a String stops after the
     * first equal entry. When the list holds Programs, program must be a Program or the cast
     * fails. Boolean lists are written back unchanged.
     */
    fun removeFromList(key:String,program: Any) {

        var arrayList = loadList(key)
        val iterator = arrayList.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (item is Program) {
                if (item.programID == (program as Program).programID)
                    iterator.remove()
            }
            else if (item is String && item == program) {
                iterator.remove()
                break
            }

        }
        // Rewrites the key even when nothing was removed.
        Prefs.putString(key, Gson().toJson(arrayList))

    }
}
