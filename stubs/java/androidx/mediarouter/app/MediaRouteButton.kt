// Stand-in for androidx.mediarouter's MediaRouteButton (androidx.mediarouter:mediarouter), which is
// not served: the cast button of the layouts. CastButtonFactory.setUpMediaRouteButton makes a click
// connect to the cast stand-in device (stubs/java/com/google/android/gms/cast/framework/CastContext.kt).
package androidx.mediarouter.app

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * A click does nothing unless a listener is set, as CastButtonFactory does; the real button opens
 * the route chooser dialog itself.
 */
class MediaRouteButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {

    init {
        contentDescription = "Cast"
    }
}
