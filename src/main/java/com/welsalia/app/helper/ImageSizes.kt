/*
 * A Double constant; callers derive the smaller widths from it.
 */
package com.welsalia.app.helper

/**
 * The width, in pixels, that loadImage scales its medium and low sizes from.
 */
object ImageSizes {
    val largeImageWidth = 900.0
}
