package com.vellera.stickies2go.events

import com.squareup.otto.Bus
import com.squareup.otto.ThreadEnforcer

/**
 * The one event bus of the app; posts come from any thread (background work, the HTTP servers).
 */
object BusProvider {
    private val BUS = Bus(ThreadEnforcer.ANY)

    fun getInstance(): Bus = BUS
}
