package com.vellera.stickies2go.events

import com.vellera.stickies2go.model.StickyDocument

/** Every expected document has been received. */
class DocEvent(val documents: ArrayList<StickyDocument>)
