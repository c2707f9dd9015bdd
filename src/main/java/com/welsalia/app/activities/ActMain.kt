/*
 * Gates on the email screen, then fetches the catalogue, and ends by placing HomeFragment. The
 * online and offline paths both end in showHome, so the fragment is added from one place only.
 * CategoriesCallback keeps a reference to the activity and can fire after the user has left, which
 * is why showHome checks the lifecycle before it touches fragments. LogoAnimationListener does
 * nothing until another screen attaches it to an animation.
 */
package com.welsalia.app.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import com.welsalia.app.R
import com.welsalia.app.api.WebAPIClient
import com.welsalia.app.fragments.HomeFragment
import com.welsalia.app.frameworks.AllData
import com.welsalia.app.helper.AppHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The launcher. Loads the catalogue into ALL_CATEGORY_DATA, which every screen reads, and then
 * shows HomeFragment in fragContainerMain. The first start opens the email screen instead.
 */
class ActMain : ActBase() {

    public override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_main)

        // The email screen opens while IS_EMAIL_VIEW_VISIBLE is empty. It sets the flag itself and
        // comes back here through openMainAndFinish, so this screen closes.
        if (Prefs.getString("IS_EMAIL_VIEW_VISIBLE", "").isEmpty()) {
            startActivity(Intent(this, ActEmailCollection::class.java))
            finish()
            return
        }

        // A recreated screen gets its fragments back from the saved state.
        if (savedInstanceState != null) return

        // Offline, checkConnectivity() shows the internet toast and gives null: the stored
        // catalogue is used.
        val call = WebAPIClient.create(this).checkConnectivity()?.api?.getCategories()
        // Both branches end in showHome: directly here, or from the callback once the request
        // finishes either way.
        if (call != null) call.enqueue(CategoriesCallback(this)) else showHome()
    }

    /**
     * HomeFragment is added only once a catalogue is stored. Without one (a first start offline)
     * only the logo shows.
     */
    fun showHome() {
        // A reply that arrives after the screen has finished or been destroyed must not add a
        // fragment.
        if (isFinishing || isDestroyed) return
        // The catalogue is parsed only to test that a usable one is stored; the parsed value is
        // thrown away.
        if (Gson().fromJson(Prefs.getString("ALL_CATEGORY_DATA", ""), AllData::class.java) == null) return
        AppHelper.addFragment(supportFragmentManager, HomeFragment(), R.id.fragContainerMain)
    }

    /**
     * A reply with a body replaces the stored catalogue. Any other reply or a failure keeps the
     * stored one.
     */
    class CategoriesCallback(private val main: ActMain) : Callback<AllData> {
        override fun onResponse(call: Call<AllData>, response: Response<AllData>) {
            // Writing it back with Gson keeps the stored form the same as the form that showHome
            // and the other screens parse.
            response.body()?.let { Prefs.putString("ALL_CATEGORY_DATA", Gson().toJson(it)) }
            main.showHome()
        }

        override fun onFailure(call: Call<AllData>, t: Throwable) {
            t.printStackTrace()
            main.showHome()
        }
    }

    /**
     * Handed the logo's slide-out animation by AllCategoryFragment; the logo is hidden when it
     * ends.
     */
    class LogoAnimationListener(private val main: ActMain) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {
        }

        override fun onAnimationEnd(animation: Animation?) {
            // GONE rather than INVISIBLE, so the logo's space is given back to the layout.
            main.findViewById<ImageView>(R.id.imgLogo)?.visibility = View.GONE
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }
    }
}
