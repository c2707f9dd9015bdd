/*
 * Single-method callback that AccessGate invokes when a storage check passes.
 */
package com.welsalia.app.helper

interface GrantCallback {
    fun onGranted()
}
