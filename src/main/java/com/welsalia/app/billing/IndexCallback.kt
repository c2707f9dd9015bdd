/*
 * Passes a chosen position, as an Int, back to a listener.
 */
package com.welsalia.app.billing

interface IndexCallback {
    fun onIndexSelected(index: Int)
}
