package com.tonyodev.fetch2.util

import com.tonyodev.fetch2.b_2
import com.tonyodev.fetch2.database.d
import kotlin.a.w

/**
 * Writes every field of the receiver into the given object and returns that same object, so
 * callers can reuse an existing instance.
 */
fun b_2.toDownloadInfo(downloadInfo: d) : d {
    downloadInfo.a = this.a()
    downloadInfo.a(this.b())
    downloadInfo.b(this.c())
    downloadInfo.c(this.d())
    downloadInfo.e = this.e()
    downloadInfo.a(this.f())
    downloadInfo.a(w.b(this.g()))
    downloadInfo.h = this.h()
    downloadInfo.i = this.i()
    downloadInfo.a(this.j())
    downloadInfo.a(this.l())
    downloadInfo.a(this.k())
    downloadInfo.m = this.n()
    downloadInfo.n_2 = this.p()
    downloadInfo.a(this.q())
    downloadInfo.p = this.r()
    downloadInfo.q = this.s()
    downloadInfo.a(this.t())
    downloadInfo.s_2 = this.u()
    downloadInfo.t = this.v()
    return downloadInfo
}
