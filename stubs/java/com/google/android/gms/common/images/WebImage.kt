// Stand-in for Google Play services' WebImage (com.google.android.gms:play-services-base, not on this
// build's class path): an image's URL and size, as cast metadata carries it.
package com.google.android.gms.common.images

import android.net.Uri

/**
 * Negative sizes are kept here; the library's WebImage rejects them.
 */
class WebImage(val url: Uri, val width: Int, val height: Int)
