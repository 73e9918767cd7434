package com.vellera.stickies2go.events

import com.vellera.stickies2go.model.StickyDocument

/** The documents are loaded; document is null when the bundled samples were loaded. */
class LoadedEvent(val count: Int, val document: StickyDocument?)
