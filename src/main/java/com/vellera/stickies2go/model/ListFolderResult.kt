package com.vellera.stickies2go.model

class ListFolderResult {
    /**
     * The list of [Metadata] contained in this result.
     */
    var entries: List<Metadata>? = null

    /**
     * True if more results are available.
     */
    var hasMore: Boolean = false

    var cursor: String? = null
}
