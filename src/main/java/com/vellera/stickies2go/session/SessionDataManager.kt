/*
 * Holds process-wide sticky lists; dataSource serves the filtered list whenever it is non-empty,
 * otherwise the full list.
 */
package com.vellera.stickies2go.session

import com.vellera.stickies2go.model.StickyDocument

object SessionDataManager {
    var documents = ArrayList<StickyDocument>()
    var documentsFiltered = ArrayList<StickyDocument>()
    var JSCRIPT_FOR_SEARCH: String? = null

    val dataSource: ArrayList<StickyDocument>
        get() = if (documentsFiltered.isEmpty()) documents else documentsFiltered

}
