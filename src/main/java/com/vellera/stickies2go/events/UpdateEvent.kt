package com.vellera.stickies2go.events

/** current of count documents received; current 0 starts a transfer. */
class UpdateEvent(val count: Int, val current: Int)
