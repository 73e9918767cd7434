package com.vellera.stickies2go.events

/** A transfer starts (inProgress true) or ends. */
class UIEvent(val inProgress: Boolean)
