/*
 * A unit of deferred work; AccessGate.DeferredCheck implements it to rerun a storage check.
 */
package com.welsalia.app.helper

interface Task {
    fun execute()
}
