package com.tonyodev.fetch2.util

import com.tonyodev.a.e
import com.tonyodev.a.i
import com.tonyodev.a.k
import com.tonyodev.a.r
import com.tonyodev.fetch2.c_2
import com.tonyodev.fetch2.d_2
import com.tonyodev.fetch2.h
import com.tonyodev.fetch2.m
import com.tonyodev.fetch2.n
import com.tonyodev.fetch2.o
import com.tonyodev.fetch2.p
import com.tonyodev.fetch2.s

val defaultNetworkType: n = n.ALL

val globalNetworkType: n = n.GLOBAL_OFF

val defaultPriority = o.NORMAL

val defaultError = d_2.NONE

val defaultStatus = s.NONE

val defaultSortOrder = p.ASC

val defaultEnqueueAction = c_2.UPDATE_ACCORDINGLY

/**
 * Top-level vals are initialised once, so this database and downloader factory are shared by every
 * caller, not built per use.
 */
val defaultDatabase : e<*, *> = m()

val defaultDownloaderFactory : k = h()

val defaultLogger: r = i("fetch2")
