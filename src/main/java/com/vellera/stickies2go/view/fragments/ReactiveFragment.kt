package com.vellera.stickies2go.view.fragments

import android.app.Fragment
import android.util.Log

/**
 * Base of the tab fragments. Each subclass registers with the bus itself.
 */
open class ReactiveFragment : Fragment() {

    fun p(message: String) {
        Log.d(javaClass.simpleName, message)
    }
}
