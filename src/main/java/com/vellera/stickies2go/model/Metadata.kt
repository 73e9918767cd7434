package com.vellera.stickies2go.model

class Metadata {
    /**
     * The last component of the path (including extension).
     */
    var name: String? = null

    /**
     * The lowercased full path of the item.
     */
    var pathLower: String? = null

    /**
     * The cased path to be used for display purposes only.
     */
    var pathDisplay: String? = null

    var parentSharedFolderId: String? = null
}
